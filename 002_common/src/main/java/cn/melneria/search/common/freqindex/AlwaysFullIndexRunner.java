package cn.melneria.search.common.freqindex;

import cn.melneria.search.common.IndexDataSource;
import cn.melneria.search.common.IndexException;
import cn.melneria.search.common.IndexWriter;
import cn.melneria.search.common.freqindex.indexlock.IndexLock;

import java.util.Date;

/**
 * 每次都做全量索引。<br>
 * 实现：在每次建索引前：删除全表，并且把当前信息源的更新时间视为null。
 */
public abstract class AlwaysFullIndexRunner extends BaseFixedFreqIndexRunner {

    public AlwaysFullIndexRunner(String keyName, IndexHistoryRecorder recorder, IndexWriter indexWriter,
            IndexLock indexLock) {
        super(keyName, recorder, indexWriter, indexLock);
    }

    @Override
    protected void doIndexOperate(IndexDataSource ids, IndexWriter indexWriter) throws IndexException,
            InterruptedException {
        // Clear every document first, so the base run writes into an empty index. Running it after
        // the write would wipe the new data.
        deleteByQuery("*:*");
        super.doIndexOperate(ids, indexWriter);
    }

    /**
     * 返回一个包装后的IndexHistoryRecorder
     * 要点：getLastIndexTime(String keyName)方法来的keyName如果是本索引器的keyName，则返回null，否则执行原方法返回最后一次更新时间。
     */
    @Override
    public IndexHistoryRecorder getIndexHistoryRecorder() {
        final IndexHistoryRecorder recorder = super.getIndexHistoryRecorder();
        // With no recorder there is nothing to wrap.
        if (recorder == null) {
            return null;
        }
        IndexHistoryRecorder indexHistoryRecorder = new IndexHistoryRecorder() {

            public void record(String keyName, Date lastUpdateTime) throws IndexException {
                // Times are still stored even though this runner's own reads ignore them.
                recorder.record(keyName, lastUpdateTime);
            }

            public Date getLastIndexTime(String keyName) throws IndexException {
                //本类永远全分，所以上次时间永远是null
                if (keyName.equals(AlwaysFullIndexRunner.this.getKeyName())) {
                    return null;
                }
                else {
                    return recorder.getLastIndexTime(keyName);
                }
            }

            public void clearRecord(String keyName) {
                recorder.clearRecord(keyName);
            }
        };
        return indexHistoryRecorder;
    }

}
