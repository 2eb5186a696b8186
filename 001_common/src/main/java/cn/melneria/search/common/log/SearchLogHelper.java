package cn.melneria.search.common.log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A record is one UTF-8 line of four tab-separated fields: {@code yyyy-MM-dd HH:mm:ss}, app, count
 * of results, keyword.
 */
public class SearchLogHelper {

	private static final Logger logger = LoggerFactory.getLogger(SearchLogHelper.class);

	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/** One format per thread, made once and not for every line. */
	private static final ThreadLocal<SimpleDateFormat> timeFormat = new ThreadLocal<SimpleDateFormat>() {
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat(TIME_FORMAT);
		}
	};

	/**
	 * Reads the next record; lines that are no record are skipped. Null at the end of the stream.
	 */
	public static SearchLog read(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream(128);
		while (true) {
			line.reset();
			int b;
			while ((b = in.read()) != -1 && b != '\n') {
				line.write(b);
			}
			if (b == -1 && line.size() == 0) {
				return null;
			}
			SearchLog log = parse(line.toString("UTF-8"));
			if (log != null) {
				return log;
			}
		}
	}

	private static SearchLog parse(String line) {
		String[] fields = line.replace("\r", "").split("\t", 4);
		if (fields.length < 4) {
			if (line.trim().length() > 0) {
				logger.warn("Not a search log record:{}", line);
			}
			return null;
		}
		try {
			Date time = timeFormat.get().parse(fields[0]);
			return new SearchLog(time, fields[1], Integer.parseInt(fields[2].trim()), fields[3]);
		} catch (ParseException e) {
			logger.warn("Not a search log record:{}", line);
		} catch (NumberFormatException e) {
			logger.warn("Not a search log record:{}", line);
		}
		return null;
	}

	/**
	 * Counts every record of the readers.
	 */
	public static GroupCounter getGroupCounter(List<SearchLogReader> readers, Map<SearchLog, Integer> counts)
			throws IOException {
		return getGroupCounter(readers, counts, null);
	}

	/**
	 * Counts the records of one day per app and keyword into {@code counts}; each group is keyed by
	 * its newest record.
	 */
	public static GroupCounter getGroupCounter(List<SearchLogReader> readers, Map<SearchLog, Integer> counts,
			Date date) throws IOException {
		Map<SearchLog, SearchLog> newest = new HashMap<SearchLog, SearchLog>();
		for (SearchLogReader reader : readers) {
			LogIterator itr = reader.getIterator(date);
			if (itr == null) {
				continue;
			}
			try {
				SearchLog log;
				while ((log = itr.readNext()) != null) {
					Integer count = counts.remove(log);
					SearchLog last = newest.get(log);
					if (last == null || !log.getSearchTime().before(last.getSearchTime())) {
						newest.put(log, log);
					} else {
						log = last;
					}
					counts.put(log, count == null ? 1 : count + 1);
				}
			} finally {
				itr.close();
			}
		}
		return new GroupCounter(counts);
	}
}
