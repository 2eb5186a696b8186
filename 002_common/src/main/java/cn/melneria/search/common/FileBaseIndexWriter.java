/*
 * Appends each added record as one JSON line to a file named after its index inside the target
 * folder. One UTF-8 writer per index is opened lazily and cached in a concurrent map. A writer is
 * created under a double-checked map lock, while each write locks only that index's writer, so
 * different indexes can be written in parallel. Deletes, updates and query deletions are refused.
 * Close closes and removes every cached writer and sets a flag that stops new files from being
 * opened.
 */
package cn.melneria.search.common;

import cn.melneria.search.common.util.InfoLogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileBaseIndexWriter extends IndexWriter {
	private File targetFolder;
	private Map<String, BufferedWriter> writerMap = new ConcurrentHashMap<String, BufferedWriter>();
	/**
	 * When false, the first write to an index through this writer truncates any existing file for
	 * that index.
	 */
	private boolean appendMode;
	private boolean closed = false;

	public FileBaseIndexWriter(String indexDir, boolean appendMode) {
		this.targetFolder = new File(indexDir);
		this.appendMode = appendMode;
	}

	/**
	 * Creates missing ancestors first by recursing to the parent; recursion stops at an existing
	 * folder or at the null parent of a root.
	 */
	private void createFolder(File file) throws IOException {
		if (file == null || file.exists()) {
			return;
		}
		createFolder(file.getParentFile());
		if (!file.mkdir()) {
			throw new IOException("create folder [" + file + "] fail");
		}
	}

	@Override
	public void writeTo(String indexName, Map<String, Object> map) throws UpdateException {
		// Only "add" is supported; a non-empty "delete", "update" or "deleteByQuery" list rejects
		// the whole call before anything is written.
		List<Object> list = (List<Object>) map.get("delete");
		if (list != null && list.size() > 0) {
			throw new IllegalArgumentException("FileBaseIndexWriter support add data only!");
		}

		list = (List<Object>) map.get("update");
		if (list != null && list.size() > 0) {
			throw new IllegalArgumentException("FileBaseIndexWriter support add data only!");
		}

		Collection<?> querys = (Collection<?>) map.get("deleteByQuery");
		if (querys != null && querys.size() > 0) {
			throw new IllegalArgumentException("FileBaseIndexWriter support add data only!");
		}

		// Each element is serialized by toJson and written as its own line; a missing or empty add
		// list writes nothing.
		list = (List<Object>) map.get("add");
		if (list == null || list.size() == 0) {
			return;
		}
		for (Object object : list) {
			this.writeReal(indexName, toJson(object));
		}
	}

	@Override
	public void writeReal(String indexName, String jsonData) throws UpdateException {
		try {
			// Lock-free fast path. The lookup is repeated under the lock so two threads never open
			// the same file twice.
			BufferedWriter writer = writerMap.get(indexName);
			if (writer == null) {
				synchronized (writerMap) {
					// Checked only when a writer must be created. Close removes all writers, so
					// any later write reaches this check and fails.
					if (closed) {
						throw new UpdateException("IndexWriter has be closed!!!", null);
					}
					writer = writerMap.get(indexName);
					if (writer == null) {
						this.createFolder(targetFolder);
						File outFile = new File(targetFolder, indexName + ".json");
						if (!outFile.exists()) {
							outFile.createNewFile();
						}

						// An existing directory at that path passes the exists check above and is
						// caught here.
						if (outFile.isDirectory()) {
							throw new UpdateException("Target index file[" + outFile + "] is a directory", null);
						}
						writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outFile, appendMode), Charset.forName("UTF-8")));
						writerMap.put(indexName, writer);
						InfoLogger.info("Create a index data file with path:{}", outFile.getAbsoluteFile());
					}
				}
			}

			synchronized (writer) {
				writer.write(jsonData);
				writer.write("\n");
				// Flushing per record puts every line completely on disk as soon as the call
				// returns.
				writer.flush();
			}
		} catch (IOException e) {
			throw new UpdateException(e, null);
		}
	}

	public void close() {
		synchronized (writerMap) {
			for (Iterator<Map.Entry<String, BufferedWriter>> iter = writerMap.entrySet().iterator(); iter.hasNext();) {
				try {
					iter.next().getValue().close();
				} catch (IOException e) {
				}
				iter.remove();
			}
			closed = true;
		}
	}

	public String toString() {
		return "FileBaseIndexWriter - Dir[" + targetFolder.getAbsolutePath() + "]";
	}

}
