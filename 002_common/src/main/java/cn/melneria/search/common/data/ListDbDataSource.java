/*
 * Lets one database row yield several data maps. extractMultiData fills a queue; the first map is
 * returned through the row's result map and the rest wait there. nextAddData drains the queue
 * before reading another row: a row giving three maps serves one through the reader and two
 * straight from the queue.
 */
package cn.melneria.search.common.data;

import cn.melneria.search.common.IndexException;
import cn.melneria.search.common.data.value.ValueSource;

import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.apache.commons.collections.CollectionUtils;

public abstract class ListDbDataSource extends DBPageDataSource {
	private Queue<Map<String, Object>> tempDataStore;

	public ListDbDataSource(Date from, Date to, int pageSize) {
		super(from, to, pageSize);
	}

	public Map<String, Object> nextAddData() throws InterruptedException, IndexException {
		// Queued maps are served without the reader, so these calls skip the open and interrupt
		// check.
		if (CollectionUtils.isNotEmpty(tempDataStore)) {
			return tempDataStore.poll();
		} else {
			return super.nextAddData();
		}
	}

	@Override
	protected boolean extractAppendData(ValueSource vs, Map<String, Object> resultMap) throws SQLException, InterruptedException {
		if (CollectionUtils.isNotEmpty(tempDataStore)) {
			resultMap.putAll(tempDataStore.poll());
			return true;
		}
		if (tempDataStore == null) {
			tempDataStore = new LinkedList<Map<String, Object>>();
		}
		extractMultiData(vs, tempDataStore);
		// An empty queue means this row gave nothing, and the read loop moves on to the next row.
		if (tempDataStore.isEmpty()) {
			return false;
		} else {
			resultMap.putAll(tempDataStore.poll());
			return true;
		}
	}

	protected abstract void extractMultiData(ValueSource vs, Queue<Map<String, Object>> resultQueue);
}
