/*
 * Stores the last index time for each key in its own file, named filePrefix plus keyName, under
 * basePath or, with no basePath, relative to the working directory. record overwrites the file
 * with one line in yyyy-MM-dd HH:mm:ss form. getLastIndexTime parses that line back and returns
 * null when the file is absent or its first line is empty, and clearRecord deletes the file. All
 * three synchronize on a per-keyName lock object, so they never overlap for one key.
 */
package cn.melneria.search.common.freqindex;

import cn.melneria.search.common.IndexException;
import cn.melneria.search.common.util.InfoLogger;
import cn.melneria.search.common.util.PropertiesMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * 使用文件方式记录{@code FixedFrequencyIndexRunner}的索引历史
 */
public class FileIndexHistroyRecorder implements IndexHistoryRecorder {

	/**
	 * Second precision in the JVM's default time zone, so the milliseconds of a recorded time are
	 * lost when it is read back.
	 */
	private static final String TIME_EXPRESSION = "yyyy-MM-dd HH:mm:ss";
	private File baseFile;
	private String filePrefix;

	private Map<String, Object> lockMap = Collections.synchronizedMap(new HashMap<String, Object>());

	public FileIndexHistroyRecorder(String filePrefix, String basePath) {
		this.filePrefix = filePrefix;
		baseFile = basePath != null && basePath.length() > 0 ? new File(basePath) : null;
		// Missing folders along basePath are created at construction.
		createFolder(baseFile);
	}

	public void record(String index, String keyName, Date date, PropertiesMap properties) throws IndexException {

		synchronized (getLock(index, keyName)) {
			File indexFile = getTargetFile(keyName);
			OutputStreamWriter writer = null;
			if (!indexFile.exists()) {

				try {
					if (!indexFile.createNewFile()) {
						throw new IndexException("Error while record index time for index:" + keyName + ", description: create record file["
								+ indexFile.getAbsolutePath() + "] fail,check your permission or path");
					}
					InfoLogger.info("Create index append log file for [{}] with path:[{}]", keyName, indexFile.getAbsolutePath());
				} catch (IOException e) {
					throw new IndexException("Error while record index time for index:" + keyName + ", description: create record file["
							+ indexFile + "] fail,check your permission or path", e);
				}
			}
			try {
				// FileOutputStream without append replaces the whole file, so only the latest time
				// is kept.
				writer = new OutputStreamWriter(new FileOutputStream(indexFile), Charset.forName("UTF-8"));
				SimpleDateFormat format = new SimpleDateFormat(TIME_EXPRESSION);
				writer.write(format.format(date));
			} catch (IOException e) {
				throw new IndexException("Error while record index time for index:" + keyName + ", description : write date data to["
						+ indexFile + "] occur a IOException", e);
			} finally {
				IOUtils.closeQuietly(writer);
			}

		}
	}

	public Date getLastIndexTime(String index, String keyName) throws IndexException {
		synchronized (getLock(index, keyName)) {
			File indexFile = getTargetFile(keyName);
			if (!indexFile.exists())
				return null;
			BufferedReader reader = null;
			String exp = null;
			try {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(indexFile), Charset.forName("UTF-8")));
				exp = reader.readLine();
				if (exp == null || exp.length() == 0) {
					return null;
				}
				SimpleDateFormat format = new SimpleDateFormat(TIME_EXPRESSION);
				InfoLogger.info("Read index history from file:{}", indexFile.getAbsoluteFile());
				return format.parse(exp);
			} catch (IOException e) {
				throw new IndexException("get last index time for index:[" + keyName + "] error while reading file:" + indexFile, e);
			} catch (ParseException e) {
				throw new IndexException("Illegal date format expression:[" + exp + "] ,read from file:" + indexFile, e);
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
		}
	}

	private File getTargetFile(String keyName) {
		// With prefix "idx_" and key "goods", the file is idx_goods inside basePath.
		return baseFile == null ? new File(filePrefix + keyName) : new File(baseFile, filePrefix + keyName);
	}

	private void createFolder(File file) {
		if (file == null || file.exists())
			return;
		// Creates the parent folders first, working down from the root.
		createFolder(file.getParentFile());
		file.mkdir();
	}

	private Object getLock(String index, String indexKeyName) {
		// Keyed by keyName only; the index argument is unused. Checked again under the map lock so
		// each key gets exactly one lock object, which is never removed.
		Object lock = lockMap.get(indexKeyName);
		if (lock == null) {
			synchronized (lockMap) {
				lock = lockMap.get(indexKeyName);
				if (lock == null) {
					lockMap.put(indexKeyName, lock = new Object());
				}
			}
		}
		return lock;
	}

	@Override
	public void clearRecord(String index, String keyName) {
		synchronized (getLock(index, keyName)) {
			File indexFile = getTargetFile(keyName);
			if (indexFile.exists()) {
				// After deletion, getLastIndexTime returns null for this key.
				indexFile.delete();
			}
		}
	}

}
