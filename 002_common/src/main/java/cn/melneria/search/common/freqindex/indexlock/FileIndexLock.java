/*
 * Locks an index by creating a file named after the index and key inside a lock directory, so
 * separate processes sharing that directory exclude one another. Creating the file takes the lock,
 * and the holder then writes the current time into it. Waiters poll about once a second until the
 * timeout runs out. When maxAlive is positive, a file older than maxAlive is deleted so the next
 * caller can take over. Unlocking deletes the file.
 */
package cn.melneria.search.common.freqindex.indexlock;

import cn.melneria.search.common.util.InfoLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于文件的索引加锁机制
 * 
 *
 */
public class FileIndexLock implements IndexLock {

    private static Logger logger = LoggerFactory.getLogger(FileIndexLock.class);
    
    /**
     * Created on demand by the constructor.
     */
    private File lockDir;
    
    /**
     * Milliseconds a lock file may live before waiters delete it; zero or negative disables
     * expiry.
     */
    private long maxAlive = -1L;
    
    
    public FileIndexLock(String lockPath, long maxAlive) {
        lockDir = new File(lockPath);
        if(!this.lockDir.exists()) {
            InfoLogger.info("Create directory for FileIndexLock path:{}", lockDir.getAbsolutePath());
            this.lockDir.mkdirs();
        }
        this.maxAlive = maxAlive;
    }
    
    public FileIndexLock() {
        // The relative "index_lock" directory resolves against the working directory; 4 hours is
        // 14,400,000 ms.
        this("index_lock", 4 * 60 * 60 * 1000L);  //锁最长保留4小时
    }
    
    @Override
    public boolean lockIndex(String index, String key, long timeout) throws InterruptedException {
        // String concatenation turns a null key into "null", so index "goods" with no key uses
        // goods_null.lock.
        File lockFile = new File(lockDir, index + "_" + key + ".lock");
        while(true) {
            if(!lockFile.exists()) {
                try {
                    InfoLogger.info("Create a lock path with path [{}]", lockFile.getAbsolutePath());
                    // createNewFile is atomic, so when two callers race only one gets true; the
                    // loser retries and then finds the file present.
                    if(lockFile.createNewFile()) { //创建锁并写入锁定时间
                        OutputStream out = null;
                        try {
                            out = new FileOutputStream(lockFile);
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            IOUtils.write(sdf.format(new Date()), out, "UTF-8");
                        } finally {
                            IOUtils.closeQuietly(out);
                        }
                        break;
                    } else {
                        continue;
                    }
                } catch (IOException e) {
                    logger.error("Create Lock file [{}] error by:{}", lockFile.getAbsolutePath(), e.toString());
                    throw new RuntimeException(e);
                }
            }
            if(maxAlive > 0) {
                // The lock time is read from the file on each round, as another holder may have
                // created the file anew since the last one.
                long lockAt;
                InputStream in = null;
                try {
                    in = new FileInputStream(lockFile);
                    String date = IOUtils.toString(in, "UTF-8");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // An empty file counts from its modification time, as its holder may not
                    // have written the time yet; one left empty expires after maxAlive.
                    if(StringUtils.isEmpty(date)) { //锁文件尚未写入锁时间，以文件修改时间为锁定时间
                        lockAt = lockFile.lastModified();
                    } else {
                        lockAt = sdf.parse(date).getTime();
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    IOUtils.closeQuietly(in);
                }
                // The stored time has only second precision and is parsed in the same default time
                // zone it was written in.
                if(System.currentTimeMillis() - lockAt >= maxAlive) {
                    InfoLogger.info("Delete index lock file [{}] lock at [{}] over max alive [{}]ms", lockFile.getAbsoluteFile(), new Date(lockAt), maxAlive);
                    lockFile.delete();
                    continue;
                }
            }
            // Each round sleeps at most 1000 ms and subtracts a full second. For a timeout of 2500
            // the sleeps are 1000, 1000 and 500, leaving -500, so the next round still finding the
            // file returns false after about 2.5 s.
            if(timeout > 0) {
                Thread.sleep(Math.min(timeout, 1000L));
                timeout -= 1000L;
            } else { //没有锁定，也超时
                return false;
            }
        }
        return true;
    }

    @Override
    public void unlockIndex(String index, String key) {
        File lockFile = new File(lockDir, index + "_" + key + ".lock");
        if(lockFile.exists()) {
            InfoLogger.info("Unlock and delete file [{}]", lockFile.getAbsolutePath());
            lockFile.delete();
        }
    }
    
    private static String getPid() {
        
        String name = ManagementFactory.getRuntimeMXBean().getName();
        if (name.indexOf('@') > 0) {
            return name.substring(0, name.indexOf('@'));
        }
        return name;
    }

}
