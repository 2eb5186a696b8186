package cn.melneria.search.common.log;

import java.io.IOException;
import java.util.Date;

/**
 * A store of search logs, read one day at a time.
 */
public interface SearchLogReader {

	/**
	 * The records of the given day; every record the store holds when the date is null.
	 */
	LogIterator getIterator(Date date) throws IOException;

	void close() throws IOException;
}
