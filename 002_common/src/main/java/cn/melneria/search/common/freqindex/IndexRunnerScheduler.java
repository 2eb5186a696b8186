package cn.melneria.search.common.freqindex;

import cn.melneria.search.common.IndexWriter;
import cn.melneria.search.common.freqindex.indexlock.IndexLock;
import cn.melneria.search.common.util.PropertiesMap;

import java.util.List;

/**
 * @Description: 索引执行调度器
 */
public interface IndexRunnerScheduler {
    /**
     * @Description: 暂停调度器
     */
    void pauseSchedule();

    /**
     * @param indexName
     * @param keyName
     * @return
     * @Description: 根据索引名和主键暂停某个索引器
     */
    boolean pauseSchedule(String indexName, String keyName);

    /**
     * @Description: 停止调度器
     */
    void stop();

    /**
     * Lifts a scheduler-wide pause and wakes the check loop; tasks paused one by one stay paused.
     */
    void resumeSchedule();

    /**
     * An empty keyName targets every task of the index; returns false when nothing matches. Also
     * lifts a scheduler-wide pause.
     */
    boolean resumeSchedule(String indexName, String keyName);

    /**
     * True when either the whole scheduler or the given task is paused.
     */
    boolean getPaused(String indexName, String keyName);

    /**
     * @param periodicIndexRunner
     * @param writer
     * @param recorder
     * @param lock
     * @Description: 添加索引执行器
     */
    void addIndexRunner(FixedFrequencyIndexRunner periodicIndexRunner, IndexWriter writer,
                        IndexHistoryRecorder recorder, IndexLock lock);

    /**
     * @param periodicIndexRunner
     * @param writer
     * @param recorder
     * @param lock
     * @param excuteImmediately
     * @Description: 添加索引执行器 是否立即执行
     */
    void addIndexRunner(FixedFrequencyIndexRunner periodicIndexRunner, IndexWriter writer,
                        IndexHistoryRecorder recorder, IndexLock lock, boolean excuteImmediately);

    /**
     * @param periodicIndexRunner
     * @param writer
     * @param recorder
     * @param lock
     * @param firstRunTime
     * @Description: 添加索引执行器，设置第一次执行时间
     */
    void addIndexRunner(FixedFrequencyIndexRunner periodicIndexRunner, IndexWriter writer,
                        IndexHistoryRecorder recorder, IndexLock lock, String firstRunTime);

    /**
     * @param indexName
     * @param keyName
     * @Description: 移除某个索引执行器
     */
    void removeIndexRunner(String indexName, String keyName);

    /**
     * @param indexName
     * @param keyName
     * @param writer
     * @param recorder
     * @param lock
     * @param properties
     * @Description: 执行所有的索引执行器或指定keyName的索引执行器
     */
    void invokeRunner(String indexName, String keyName, IndexWriter writer,
                      IndexHistoryRecorder recorder, IndexLock lock, PropertiesMap properties);

    /**
     * @param indexName
     * @param keyName
     * @return
     * @Description: 是否有指定的索引执行器
     */
    boolean hasRunner(String indexName, String keyName);

    /**
     * Returns -1 when the task is unknown.
     */
    long getNextFireDelay(String indexName, String keyName);

    /**
     * An empty keyName lists every task registered under the index.
     */
    List<FreqIndexInfo> getIndexInfo(String indexName, String keyName);

    /**
     * Names of all indexes currently registered.
     */
    String[] getIndexKeys();

}
