/*
 * Stores and returns, per index and key name, when indexing last ran; the scheduler reads
 * getLastIndexTime to time a newly added runner's first run.
 */
package cn.melneria.search.common.freqindex;

import cn.melneria.search.common.IndexException;
import cn.melneria.search.common.util.PropertiesMap;

import java.util.Date;

public interface IndexHistoryRecorder {
    void record(String indexName, String keyName, Date time, PropertiesMap propertiesMap) throws IndexException;

    Date getLastIndexTime(String indexName, String keyName) throws IndexException;
    
    void clearRecord(String indexName, String keyName);
}
