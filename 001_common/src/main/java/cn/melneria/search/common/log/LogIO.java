/*
 * Reads one folder's daily search log files as a stream of SearchLog records. getIterator picks
 * either one day's file or every log file in name order and hands the list to a FilesIterator.
 * That iterator opens each file in turn and parses records with SearchLogHelper.read. Each
 * iterator handed out is kept in a shared list, so close can also close iterators a caller left
 * open.
 */
package cn.melneria.search.common.log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The search logs of one folder, one file per day named {@code SearchLog.yyyy-MM-dd}.
 * Iterators still open are closed by {@link #close()}.
 */
public class LogIO implements SearchLogReader {

	private static final Logger logger = LoggerFactory.getLogger(LogIO.class);

	public static final String FILE_PREFIX = "SearchLog.";

	private File dir;
	private List<LogIterator> opened = new ArrayList<LogIterator>();

	public LogIO(String dir) {
		this.dir = new File(dir);
	}

	protected LogIO() {
	}

	public LogIterator getIterator(Date date) throws IOException {
		List<File> files = new ArrayList<File>();
		if (date != null) {
			// A day with no file gives an iterator that returns null at once rather than an error.
			File f = new File(dir, FILE_PREFIX + new SimpleDateFormat("yyyy-MM-dd").format(date));
			if (f.isFile()) {
				files.add(f);
			}
		} else {
			File[] all = dir.listFiles(new FilenameFilter() {
				public boolean accept(File d, String name) {
					return name.startsWith(FILE_PREFIX);
				}
			});
			// listFiles returns null when the folder is missing or unreadable, which also gives an
			// empty iterator.
			if (all != null) {
				// the names end with the date, so the name order is the day order
				Arrays.sort(all);
				files.addAll(Arrays.asList(all));
			}
		}
		LogIterator itr = new FilesIterator(files);
		synchronized (opened) {
			opened.add(itr);
		}
		return itr;
	}

	public LogIterator getYesterdayLogs() throws IOException {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -1);
		return getIterator(c.getTime());
	}

	public void close() throws IOException {
		synchronized (opened) {
			for (LogIterator itr : opened) {
				itr.close();
			}
			opened.clear();
		}
	}

	/**
	 * Reads the files one after the other.
	 */
	private class FilesIterator implements LogIterator {
		private List<File> files;
		private int next = 0;
		private InputStream in;

		FilesIterator(List<File> files) {
			this.files = files;
		}

		/**
		 * Loops because a file may hold no record, or may fail to open or read. Such a file is
		 * logged if it failed, its stream is closed, and the loop moves on to the next file until
		 * a record is found or the files run out.
		 */
		public synchronized SearchLog readNext() {
			while (true) {
				try {
					if (in == null) {
						if (next >= files.size()) {
							return null;
						}
						in = new BufferedInputStream(new FileInputStream(files.get(next++)));
					}
					SearchLog log = SearchLogHelper.read(in);
					if (log != null) {
						return log;
					}
				} catch (IOException e) {
					// next was already advanced when this stream was opened, so next - 1 names the
					// file that failed.
					logger.error("Read search log error, file:" + files.get(next - 1), e);
				}
				closeStream();
			}
		}

		public synchronized void close() throws IOException {
			// Moving next to the end makes later readNext calls return null instead of opening the
			// following file.
			next = files.size();
			closeStream();
		}

		private void closeStream() {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
				in = null;
			}
		}

		public String toString() {
			return "LogIterator@:" + files;
		}
	}
}
