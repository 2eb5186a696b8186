/*
 * Contract for an index runner started repeatedly on a schedule, given the writer, history
 * recorder, lock and properties on each execute call.
 */
package cn.melneria.search.common.freqindex;

import cn.melneria.search.common.IndexRunner;
import cn.melneria.search.common.IndexWriter;
import cn.melneria.search.common.freqindex.indexlock.IndexLock;
import cn.melneria.search.common.util.PropertiesMap;

/**
 * 带固定时间间隔的IndexRunner
 */
public interface FixedFrequencyIndexRunner extends IndexRunner {

	/**
	 * Key for the history record and the lock; BaseFixedFreqIndexRunner uses the index name.
	 */
	String getKeyName();

	long getInterval();

	void execute(IndexWriter writer, IndexHistoryRecorder historyRecorder, IndexLock lock, PropertiesMap properties)
			throws InterruptedException;

	boolean isExecuting();
}
