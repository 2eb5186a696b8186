/*
 * Makes a fixed-frequency index runner rebuild its whole index on every run. execute swaps the
 * caller's history recorder for a wrapper that reports no last index time for this runner's own
 * key, then hands over to the base run. Before the base class writes, doIndexOperate deletes all
 * documents through the given writer or, when it is null, the runner's own. Records and clears
 * still reach the wrapped recorder, so stored times are kept but never read back for this key.
 */
package cn.melneria.search.common.freqindex;

import cn.melneria.search.common.IndexDataSource;
import cn.melneria.search.common.IndexException;
import cn.melneria.search.common.IndexWriter;
import cn.melneria.search.common.freqindex.indexlock.IndexLock;
import cn.melneria.search.common.util.PropertiesMap;

import java.util.Date;

/**
 * 每次都做全量索引。<br>
 * 实现：在每次建索引前：删除全表，并且把当前信息源的更新时间视为null。
 */
public abstract class AlwaysFullIndexRunner extends BaseFixedFreqIndexRunner {

    public AlwaysFullIndexRunner(String indexName, IndexWriter indexWriter, long interval) {
        super(indexName, indexWriter, interval);
    }

    @Override
    public void execute(IndexWriter writer, IndexHistoryRecorder historyRecorder, IndexLock lock,
            PropertiesMap properties) throws InterruptedException {
        // The base run gets the wrapper, not the caller's recorder; a null recorder stays null.
        super.execute(writer, getIndexHistoryRecorder(historyRecorder), lock, properties);
    }

    @Override
    protected void doIndexOperate(IndexDataSource ids, IndexWriter indexWriter, PropertiesMap properties)
            throws IndexException, InterruptedException {
        // Clear every document first, so the base run writes into an empty index. Running it after
        // the write would wipe the new data. A null writer means the runner's own, as in the base.
        if (indexWriter == null) {
            deleteByQuery("*:*");
        } else {
            deleteByQuery(indexWriter, "*:*");
        }
        super.doIndexOperate(ids, indexWriter, properties);
    }

    /**
     * 返回一个包装后的IndexHistoryRecorder
     * 要点：getLastIndexTime(String indexName, String keyName)方法来的keyName如果是本索引器的keyName，则返回null，否则执行原方法返回最后一次更新时间。
     */
    public IndexHistoryRecorder getIndexHistoryRecorder(final IndexHistoryRecorder recorder) {
        // With no recorder there is nothing to wrap, so the caller gets null back.
        if (recorder == null) {
            return null;
        }
        return new IndexHistoryRecorder() {

            public void record(String indexName, String keyName, Date lastUpdateTime, PropertiesMap properties)
                    throws IndexException {
                // Writes still reach the real recorder; only the read for this runner's key is
                // masked.
                recorder.record(indexName, keyName, lastUpdateTime, properties);
            }

            public Date getLastIndexTime(String indexName, String keyName) throws IndexException {
                //本类永远全分，所以上次时间永远是null
                if (keyName.equals(AlwaysFullIndexRunner.this.getKeyName())) {
                    return null;
                }
                else {
                    // Any other key, such as one kept by another runner in the same recorder, gets
                    // its stored time unchanged.
                    return recorder.getLastIndexTime(indexName, keyName);
                }
            }

            public void clearRecord(String indexName, String keyName) {
                recorder.clearRecord(indexName, keyName);
            }
        };
    }

}
