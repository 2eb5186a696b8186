/*
 * Chains several IndexDataSource objects into one and reads them in list order. pointer selects
 * the source, and getDataSource opens it on first use and closes the previously used one, so only
 * one is open at a time. Reads go to that source only. fetchAgain moves pointer on once the
 * current source reports no further batch.
 */
package cn.melneria.search.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 合并多个数据源为一个，数据会按顺序遍历
 */
public class MultiDataSource implements IndexDataSource {

	/**
	 * Copied from the constructor argument, so later changes to the caller's collection have no
	 * effect here.
	 */
	private List<IndexDataSource> dataSourceChain = new ArrayList<IndexDataSource>();

	private int pointer;

	private IndexDataSource current;

	/**
	 * 构造方法.
	 * 
	 * @param sources
	 *            数据源集合
	 */
	public MultiDataSource(Collection<IndexDataSource> sources) {
		dataSourceChain.addAll(sources);
	}

	/**
	 * Returns null once pointer is past the end; returning the same source again skips reopening
	 * it.
	 */
	private IndexDataSource getDataSource(int pointer) throws IndexException {
		if (pointer >= dataSourceChain.size()) {
			return null;
		}
		IndexDataSource ds = dataSourceChain.get(pointer);
		if (current != null) {
			if (current == ds) {
				return ds;
			}
			current.close();
		}
		current = ds;
		ds.open();
		return ds;
	}

	/**
	 * A null result does not advance the chain; the caller must call fetchAgain to reach the next
	 * source.
	 */
	public Map<String, Object> nextAddData() throws IndexException, InterruptedException {
		IndexDataSource ds = null;
		if ((ds = getDataSource(pointer)) != null) {
			Map<String, Object> data = ds.nextAddData();
			if (data != null) {
				return data;
			}
		}
		return null;
	}

	public Object nextDeleteKey() throws IndexException, InterruptedException {
		IndexDataSource ds = null;
		if ((ds = getDataSource(pointer)) != null) {
			Object key = ds.nextDeleteKey();
			if (key != null) {
				return key;
			}
		}
		return null;
	}

	public String traceCurrentInfo() {
		StringBuilder info = new StringBuilder();
		info.append("ChainSize:").append(dataSourceChain.size());
		if (pointer < dataSourceChain.size()) {
			info.append(",");
			info.append("fetchingSource:").append(dataSourceChain.get(pointer).traceCurrentInfo());
		}
		return info.toString();
	}

	/**
	 * Does nothing, because each source is opened lazily by getDataSource.
	 */
	public void open() throws IndexException {
	}

	public void close() {
		if (current != null) {
			current.close();
		}
	}

	/**
	 * E.g. two sources: first false → pointer 1, returns true; the next read opens source 2 and
	 * closes source 1; its false → pointer 2, returns false.
	 */
	public boolean fetchAgain() throws IndexException {
		if (current != null && current.fetchAgain()) {
			return true;
		}
		pointer++;
		if (pointer < dataSourceChain.size()) {
			return true;
		}
		return false;
	}

}
