/*
 * Locks indexes within one JVM by giving each key its own ReentrantLock from a synchronized map.
 * The lock is created on first use and kept afterwards. Only the key selects the lock, so the
 * index argument is ignored and the same key under different indexes shares one lock. Locking
 * waits up to the timeout, and unlocking releases only when the calling thread holds the lock.
 */
package cn.melneria.search.common.freqindex.indexlock;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于内存的索引锁
 *
 */
public class ReentrantIndexLock implements IndexLock {

    private static Logger logger = LoggerFactory.getLogger(ReentrantIndexLock.class);

    /**
     * Entries are never removed, so every distinct key keeps its lock for the life of this object.
     */
    private Map<String, ReentrantLock> lockMap = Collections.synchronizedMap(new HashMap<String, ReentrantLock>());

    @Override
    public boolean lockIndex(String index, String key, long timeout) throws InterruptedException{
        ReentrantLock indexLock = getLock(key);
        try {
            // tryLock's boolean result is not used and the hold is checked instead. A thread
            // already holding the lock gets it again immediately and must unlock once per
            // successful lockIndex.
            indexLock.tryLock(timeout, TimeUnit.MILLISECONDS);
            //是否加锁成功通过isHeldByCurrentThread判断
            if (indexLock.isHeldByCurrentThread()) {
                return true;
            } else {
                logger.error("Try to lock the indexlock to run index in " + timeout + " ms fail,current indexName:[" + key
                        + "],pelease check index data count");
                return false;
            }
        } catch (InterruptedException e) {
            logger.error("try lock indexlock interrupted,indexName:[" + key + "]", e);
            return false;
        }
    }

    @Override
    public void unlockIndex(String index, String key) {
        ReentrantLock lock = getLock(key);
        // Calling unlock from a thread that does not hold the lock would throw
        // IllegalMonitorStateException; this check turns that case into a no-op.
        if(lock.isHeldByCurrentThread()){
            lock.unlock();
        }
    }
    
    /**
     * 获取ReentrantLock实例
     * @param key 与索引名称相同
     * @return ReentrantLock
     */
    private ReentrantLock getLock(String key){
        // The unsynchronized get serves existing keys quickly, and the second get inside the map's
        // own monitor makes racing threads share one lock instead of each creating their own.
        ReentrantLock lock = lockMap.get(key);
        if(lock == null){
            synchronized (lockMap){
                lock = lockMap.get(key);
                if(lock == null){
                    lock = new ReentrantLock();
                    lockMap.put(key, lock);
                }
            }
        }
        return lock;
    }


    /**
     * Built when the class loads, so every caller of getGobalinstance shares the same lock map.
     */
    private static final ReentrantIndexLock gobalInstance = new ReentrantIndexLock();

    public static final ReentrantIndexLock getGobalinstance() {
        return gobalInstance;
    }
}
