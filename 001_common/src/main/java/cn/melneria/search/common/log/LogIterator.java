package cn.melneria.search.common.log;

import java.io.IOException;

public interface LogIterator {

	/**
	 * The next record, or null at the end.
	 */
	SearchLog readNext();

	void close() throws IOException;
}
