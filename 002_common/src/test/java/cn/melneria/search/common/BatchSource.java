package cn.melneria.search.common;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An IndexDataSource of the tests: each batch is a list of adds (their ids) and a list of deletes;
 * fetchAgain moves to the next batch while there is one.
 */
public class BatchSource implements IndexDataSource {

	final List<List<String>[]> batches;
	private int batch;
	private Iterator<String> adds;
	private Iterator<?> deletes;
	public int opened;
	public int closed;

	public BatchSource(List<List<String>[]> batches) {
		this.batches = batches;
		load();
	}

	private void load() {
		adds = batches.get(batch)[0].iterator();
		deletes = batches.get(batch)[1].iterator();
	}

	protected Object deleteKey(String key) {
		return key;
	}

	public Map<String, Object> nextAddData() throws IndexException {
		if (!adds.hasNext())
			return null;
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("id", adds.next());
		return m;
	}

	public Object nextDeleteKey() {
		return deletes.hasNext() ? deleteKey((String) deletes.next()) : null;
	}

	public boolean fetchAgain() {
		if (batch + 1 >= batches.size())
			return false;
		batch++;
		load();
		return true;
	}

	public String traceCurrentInfo() {
		return "batch " + batch;
	}

	public void open() {
		opened++;
	}

	public void close() {
		closed++;
	}
}
