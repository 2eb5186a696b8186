/*
 * An IndexDataSource that has nothing to give: it returns null for data, keys and trace info,
 * opens and closes without doing anything, and never asks for another fetch.
 */
package cn.melneria.search.ks.admin.index;

import cn.melneria.search.common.IndexDataSource;
import cn.melneria.search.common.IndexException;

import java.util.Map;

public class EmptyDataSource implements IndexDataSource {

	/**
	 * A null here means no more data, the same end signal SearchLogDataSource gives, so a runner
	 * given this source indexes nothing.
	 */
	public Map<String, Object> nextAddData() throws IndexException,InterruptedException {
		return null;
	}

	public String nextDeleteKey() throws IndexException, InterruptedException {
		return null;
	}

	public String traceCurrentInfo() {
		return null;
	}

	public void open() throws IndexException {
		
	}

	public void close() {
		
	}

	public boolean fetchAgain() throws IndexException {
		return false;
	}

}
