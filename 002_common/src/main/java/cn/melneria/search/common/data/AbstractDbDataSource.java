/*
 * Adapts two DataReaders, one for added rows and one for delete keys in a time window, to the
 * IndexDataSource pull calls. open() builds both readers through the subclass and must come before
 * reading; until then both next calls return null. Each next call advances its reader row by row
 * with a processor, stopping at the first row for which the processor yields data. Subclasses
 * decide how rows become data maps or keys.
 */
package cn.melneria.search.common.data;

import cn.melneria.search.common.IndexDataSource;
import cn.melneria.search.common.IndexException;
import cn.melneria.search.common.data.reader.DataReader;
import cn.melneria.search.common.data.value.ValueSource;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractDbDataSource implements IndexDataSource {
	private Date from;
	private Date to;
	private int pageSize;
	private AbstractDataProcessor appendProcessor = new AppendProcessor();
	private AbstractDataProcessor deleteProcessor = new DeleteProcessor();
	private DataReader appendReader = null;
	private DataReader deleteReader = null;

	public AbstractDbDataSource(Date from, Date to, int pageSize) {
		this.from = from;
		this.to = to;
		this.pageSize = pageSize;
	}

	/**
	 * Returns the first non-null result; when readNextData returns false first, the reader is
	 * exhausted and null is returned. Every exception, interrupts included, leaves wrapped in an
	 * IndexException carrying the reader's state.
	 */
	protected Object readDataReader(DataReader reader, AbstractDataProcessor processor) throws InterruptedException, IndexException {
		if (reader == null) {
			return null;
		}
		try {
			while (reader.readNextData(processor)) {
				if (processor.getData() != null) {
					return processor.getData();
				}
			}
			return null;
		} catch (Exception e) {
			throw new IndexException("data source read error," + reader.reportCurrentInfo(), e);
		}
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> nextAddData() throws InterruptedException, IndexException {
		return (Map<String, Object>) readDataReader(appendReader, appendProcessor);
	}

	public Object nextDeleteKey() throws InterruptedException, IndexException {
		return readDataReader(deleteReader, deleteProcessor);
	}

	public void open() throws IndexException {
		// A null from means no lower bound and is passed on as null; to must not be null.
		appendReader = createAppendReader(pageSize, from == null ? null : new Timestamp(from.getTime()), new Timestamp(to.getTime()));
		deleteReader = createDeleteReader(pageSize, from == null ? null : new Timestamp(from.getTime()), new Timestamp(to.getTime()));
	}

	public void close() {
		if (appendReader != null) {
			appendReader.close();
		}
		if (deleteReader != null) {
			deleteReader.close();
		}
	}

	public String traceCurrentInfo() {
		StringBuilder info = new StringBuilder();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		info.append("read data from[" + (from == null ? "∞" : sdf.format(from)) + "] to [" + sdf.format(to) + "]").append("\n");
		info.append("append reader info:").append(appendReader == null ? "nothing" : appendReader.reportCurrentInfo()).append("\n");
		info.append("delete reader info:").append(deleteReader == null ? "nothing" : deleteReader.reportCurrentInfo()).append("\n");
		return info.toString();
	}

	protected int getPageSize() {
		return pageSize;
	}

	private class DeleteProcessor extends AbstractDataProcessor {
		private Object currentKey = null;

		public void processData(ValueSource set) throws SQLException, InterruptedException {
			// Cleared before the interrupt check so an aborted row leaves no stale key for
			// getData.
			currentKey = null;
			if (Thread.currentThread().isInterrupted()) {
				throw new InterruptedException();
			}
			currentKey = extractDeleteKey(set);
		}

		@SuppressWarnings("unchecked")
		<T> T getData() {
			return (T) currentKey;
		}
	}

	private class AppendProcessor extends AbstractDataProcessor {
		private Map<String, Object> dataMap;
		private boolean hasData;

		public void processData(ValueSource vs) throws SQLException, InterruptedException {
			if (Thread.currentThread().isInterrupted()) {
				throw new InterruptedException();
			}
			// The map is reused only when the last row gave no data; once a map was returned it
			// belongs to the caller, so a fresh one is made. Example: row 1 fills map A, which is
			// returned; row 2 gets new map B and yields nothing; row 3 clears and refills B.
			if (dataMap != null && !hasData) {
				dataMap.clear();
			} else {
				dataMap = new HashMap<String, Object>();
			}
			hasData = extractAppendData(vs, dataMap);
		}

		@SuppressWarnings("unchecked")
		<T> T getData() {
			if (hasData) {
				return (T) dataMap;
			} else {
				return null;
			}
		}
	}

	/**
	 * Fills resultMap and returns true when the row should be returned as data; false skips the
	 * row.
	 */
	protected abstract boolean extractAppendData(ValueSource vs, Map<String, Object> resultMap) throws SQLException, InterruptedException;

	protected abstract Object extractDeleteKey(ValueSource vs) throws SQLException, InterruptedException;

	protected abstract DataReader createAppendReader(int pageSize, Timestamp from, Timestamp to);

	protected abstract DataReader createDeleteReader(int pageSize, Timestamp from, Timestamp to);

	/**
	 * A single pass: there is never a further batch.
	 */
	@Override
	public boolean fetchAgain() {
		return false;
	}
}
