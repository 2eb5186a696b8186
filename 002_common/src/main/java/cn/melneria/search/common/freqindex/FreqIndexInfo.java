/*
 * Holds the scheduling state for one FixedFrequencyIndexRunner: the runner itself, its last run
 * time, its paused and success flags, and the writer, history recorder and lock used to run it.
 */
package cn.melneria.search.common.freqindex;

import cn.melneria.search.common.IndexWriter;
import cn.melneria.search.common.freqindex.indexlock.IndexLock;

/**
 * 包含索引运行时信息的类<br>
 * 
 */
public class FreqIndexInfo {

	private FixedFrequencyIndexRunner runner;
	private long lastRunTime;
	private boolean paused;
	/**
	 * Starts true, so a runner that has never run counts as successful.
	 */
	private boolean lastRunSuccess = true;
	private IndexHistoryRecorder historyRecorder;
	private IndexWriter writer;
	private IndexLock lock;

	public FreqIndexInfo(FixedFrequencyIndexRunner runner) {
		this.runner = runner;
	}

	public FixedFrequencyIndexRunner getRunner() {
		return runner;
	}

	public long getLastRunTime() {
		return lastRunTime;
	}

	public void setLastRunTime(long lastRunTime) {
		this.lastRunTime = lastRunTime;
	}

	/**
	 * Only the paused flag is accessed under the instance lock; the other fields have no
	 * synchronization.
	 */
	public synchronized boolean isPaused() {
		return paused;
	}

	/**
	 * Package-private, as are the success and recorder setters, so only code in this package
	 * changes them.
	 */
	synchronized void setPaused(boolean paused) {
		this.paused = paused;
	}

	public boolean isLastRunSuccess() {
		return lastRunSuccess;
	}

	void setLastRunSuccess(boolean lastRunSuccess) {
		this.lastRunSuccess = lastRunSuccess;
	}

	public IndexHistoryRecorder getHistoryRecorder() {
		return historyRecorder;
	}

	void setHistoryRecorder(IndexHistoryRecorder historyRecorder) {
		this.historyRecorder = historyRecorder;
	}

	public IndexWriter getWriter() {
		return writer;
	}

	public void setWriter(IndexWriter writer) {
		this.writer = writer;
	}

	public IndexLock getLock() {
		return lock;
	}

	public void setLock(IndexLock lock) {
		this.lock = lock;
	}

	public void setRunner(FixedFrequencyIndexRunner runner) {
		this.runner = runner;
	}

}
