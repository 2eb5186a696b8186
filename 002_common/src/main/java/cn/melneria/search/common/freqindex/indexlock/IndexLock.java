package cn.melneria.search.common.freqindex.indexlock;

/**
 * 索引锁定接口，用于锁定某个索引，避免全量或增量 运行重叠的问题
 * 
 *
 */
public interface IndexLock {
    
    /**
     * 锁定指定的索引或索引组，如果当前Index组内已经有有锁定则进行等待，直到超时为止
     * @param index
     * @param key 可以为空
     * @param timeout 超时时间，单位为毫秒
     * @return 是否能锁定
     * @throws InterruptedException 
     */
    public boolean lockIndex(String index, String key, long timeout) throws InterruptedException;
    
    /**
     * 解锁
     * @param index
     * @param key
     */
    public void unlockIndex(String index, String key);

}
