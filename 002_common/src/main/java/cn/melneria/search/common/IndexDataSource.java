/*
 * Source of incremental index data. Callers draw one record per call from nextAddData or
 * nextDeleteKey, ask fetchAgain whether another batch follows, and bracket use with open and
 * close.
 */
package cn.melneria.search.common;

import java.util.Map;

/**
 * 增量更新时构建更新数据的辅助接口
 */
public interface IndexDataSource {

	/**
	 * Source with no data: both next methods return null, fetchAgain returns false, and open and
	 * close do nothing.
	 */
	public static final IndexDataSource EMPTY_SOURCE = new IndexDataSource() {

		@Override
		public String traceCurrentInfo() {
			return null;
		}

		@Override
		public void open() throws IndexException {
		}

		@Override
		public String nextDeleteKey() throws IndexException, InterruptedException {
			return null;
		}

		@Override
		public Map<String, Object> nextAddData() throws IndexException, InterruptedException {
			return null;
		}

		@Override
		public boolean fetchAgain() throws IndexException {
			return false;
		}

		@Override
		public void close() {
		}
	};

	/**
	 * 获取下一个需要添加的记录
	 * 
	 * @throws IndexException
	 * @throws InterruptedException 
	 */
	Map<String, Object> nextAddData() throws IndexException, InterruptedException;

	/**
	 * 获取下一个需要删除的记录
	 * 
	 * @throws IndexException
	 * @throws InterruptedException 
	 */
	Object nextDeleteKey() throws IndexException, InterruptedException;

	/**
	 * 继续读取下一批数据
	 * 
	 * @return 是否还有下一批数据需要读取
	 * @throws IndexException
	 */
	boolean fetchAgain() throws IndexException;

	/**
	 * 追踪获取更新数据的信息，以便于定位记录出错位置.
	 * @return String
	 */
	String traceCurrentInfo();

	/**
	 * MultiDataSource calls this when it first switches to a source.
	 */
	void open() throws IndexException;

	void close();

}
