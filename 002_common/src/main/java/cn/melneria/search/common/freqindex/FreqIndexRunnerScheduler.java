/*
 * Runs fixed-interval index runners on a schedule. Registrations live in a two-level concurrent
 * map from index name to key name to a FreqIndexInfo, which holds the runner, its writer, recorder
 * and lock, and its last run time. A background check thread wakes about once a second. Holding
 * the scheduler's monitor, it submits every unpaused entry whose interval has passed since its
 * last run time to a bounded thread pool; manual invocations and immediate adds use the same pool.
 * The pause flag is guarded by the check thread's monitor and map changes by the scheduler's
 * monitor, taken in that order by the thread and by stop.
 */
package cn.melneria.search.common.freqindex;

import cn.melneria.search.common.IndexException;
import cn.melneria.search.common.IndexWriter;
import cn.melneria.search.common.freqindex.indexlock.IndexLock;
import cn.melneria.search.common.util.InfoLogger;
import cn.melneria.search.common.util.PropertiesMap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 定时索引任务调度 This class manages running a set ofFixedFrequencyIndexRunner
 * periodically <p> This class is the thread-safe<br/>
 * 
 * @see FixedFrequencyIndexRunner
 * @see FreqIndexInfo
 * @see IndexHistoryRecorder
 */
public class FreqIndexRunnerScheduler implements IndexRunnerScheduler{

    private static Logger logger = LoggerFactory.getLogger(FreqIndexRunnerScheduler.class);

    /**
     * Built during class initialization, so its check thread starts as soon as this class is
     * loaded, with a pool of at most 10 concurrent runs.
     */
    private static final FreqIndexRunnerScheduler gobalInstance = new FreqIndexRunnerScheduler(10);

    /**
     * 存放所有获取的索引执行器信息
     */
    private Map<String, Map<String, FreqIndexInfo>> runnerMap = new ConcurrentHashMap<String, Map<String, FreqIndexInfo>>();

    /**
     * 处理实际工作的线程池
     */
    private ThreadPoolExecutor executor;

    /**
     * 检查索引任务是否到达设定时间的线程
     */
    private Thread checkThread;

    /**
     * 当前调度器是否是暂停状态，如果是暂停状态，将不再检查索引任务是否到达设定时间
     * 
     * @see #checkThread
     */
    private volatile boolean paused;

    /**
     * Period lengths in milliseconds used to step a first run time forward: 86,400,000 here and
     * 3,600,000 for HOUR, which fits the int arithmetic it is computed in.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static final long HOUR = 60 * 60 * 1000;

    /**
     * @param runThreadCount : 同时执行的最大任务数量
     */
    FreqIndexRunnerScheduler(int runThreadCount) {
        // Core threads are half the maximum (5 of 10), extra threads end after three idle minutes,
        // and the queue holds 5 tasks. Once all threads are busy and the queue is full,
        // CallerRunsPolicy runs the task on the submitting thread. That may be the check thread
        // while it holds both monitors, in which case scans wait for that run to finish. A
        // runThreadCount below 1 makes the pool constructor throw IllegalArgumentException.
        executor =
                new ThreadPoolExecutor(Math.max(runThreadCount / 2, 0), runThreadCount, 3L * 60, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>(5), new FreqIndexThreadFactory(),
                        new ThreadPoolExecutor.CallerRunsPolicy());
        // The check thread starts here and is never recreated, so once stop has ended it,
        // resumeSchedule does not bring scheduling back.
        checkThread = new IndexCheckThread();
        checkThread.start();
    }

    /**
     * 默认构造，相当于{@link #FreqIndexRunnerScheduler(int)}(10)
     */
    FreqIndexRunnerScheduler() {
        this(10);
    }

    /**
     * 暂停整个调度器
     */
    public void pauseSchedule() {
        // The check thread releases this monitor only while waiting. A thread already in its
        // one-second wait still scans once more on timeout before it starts waiting without limit.
        synchronized (checkThread) {
        	
            paused = true;
        }
    }

    /**
     * 暂停调度器中的某一任务
     * 
     * @param index
     * @param keyName
     * @return
     */
    public boolean pauseSchedule(String index, String keyName) {
        // An empty keyName pauses every task of the index. Only per-task flags change; the
        // scheduler-wide flag is left alone. Returns false when the index or key is not
        // registered.
        if (StringUtils.isNotEmpty(keyName)) {
            FreqIndexInfo info = getFreqIndexInfo(index, keyName);
            if (info == null) {
                return false;
            }
            info.setPaused(true);
        } else {
            Collection<FreqIndexInfo> infos = getFreqIndexInfo(index);
            if (infos == null) {
                return false;
            }
            for (FreqIndexInfo info : infos) {
                info.setPaused(true);
            }
        }
        return true;
    }

    /**
     * Reads without the scheduler lock and returns null when the index or key is unknown.
     * ConcurrentHashMap rejects null keys, so a null index or keyName throws NullPointerException.
     */
    private FreqIndexInfo getFreqIndexInfo(String index, String keyName) {
        Map<String, FreqIndexInfo> map = runnerMap.get(index);
        if (map == null) {
            return null;
        }
        return map.get(keyName);
    }

    /**
     * Returns the inner map's live values view, so iteration may see entries added or removed
     * meanwhile; null when the index is unknown.
     */
    private Collection<FreqIndexInfo> getFreqIndexInfo(String index) {
        Map<String, FreqIndexInfo> map = runnerMap.get(index);
        if (map == null) {
            return null;
        }
        return map.values();
    }

    /**
     * 停止整个调度器。 <b>所有被添加的索引执行任务将被关闭</b>，如果想重新启动调度器请谨慎使用，并考虑重启调度器所需的索引数据
     */
    public void stop() {
        synchronized (checkThread) {

            // The interrupt ends the check loop whether it is waiting or scanning. The join makes
            // sure no timed run is submitted after the pool shuts down. The scheduler lock is taken
            // only after the join, as a scan holds it inside the check thread's monitor.
            checkThread.interrupt();
            try {
                // Catching the InterruptedException leaves the calling thread's interrupt flag
                // cleared, and stop carries on with the shutdown.
                checkThread.join();
            } catch (InterruptedException e) {
            }
        }
        synchronized (this) {
            // shutdownNow interrupts running index tasks and drops queued ones. Each registered
            // runner is then closed and the map emptied, so the scheduler holds nothing
            // afterwards.
            executor.shutdownNow();
            for (Map<String, FreqIndexInfo> map : runnerMap.values()) {
                for (FreqIndexInfo info : map.values()) {
                    info.getRunner().close();
                }
            }
            runnerMap.clear();
        }
    }

    /**
     * 重新启动调度器。
     */
    public void resumeSchedule() {
        synchronized (checkThread) {
            // The check thread waits without a timeout only while paused, so notify is needed only
            // then; the woken thread scans at once.
            if (!paused) {
                return;
            }
            paused = false;
            checkThread.notify();
        }
    }

    /**
     * 重新启动调度器中的某一索引任务
     * 
     * @param index
     * @param keyName
     * @return
     */
    public boolean resumeSchedule(String index, String keyName) {
        // Resuming one task also clears the scheduler-wide pause, so every other unpaused task is
        // scheduled again too. An unknown index or key returns false and leaves the global flag
        // unchanged.
        if (StringUtils.isNotEmpty(keyName)) {
            FreqIndexInfo info = getFreqIndexInfo(index, keyName);
            if (info == null) {
                return false;
            }
            resumeSchedule();
            info.setPaused(false);
        } else {
            Collection<FreqIndexInfo> infos = getFreqIndexInfo(index);
            if (infos == null) {
                return false;
            }
            resumeSchedule();
            for (FreqIndexInfo info : infos) {
                info.setPaused(false);
            }
        }
        return true;
    }

    /**
     * 获取调度中某一索引任务或是整个调度器的暂停状态
     * 
     * @param index
     * @param keyName
     * @return
     */
    public boolean getPaused(String index, String keyName) {
        // The scheduler-wide pause takes precedence over the task's own flag; an unknown task
        // reports false.
        if (paused) {
            return true;
        }
        FreqIndexInfo info = getFreqIndexInfo(index, keyName);
        return info == null ? false : info.isPaused();
    }

    /**
     * 向调度器添加一个索引执行器
     * 
     * @param runner : 索引执行器 {@link IndexRunnerScheduler#addIndexRunner(FixedFrequencyIndexRunner, IndexWriter, IndexHistoryRecorder, IndexLock, String)}
     * @param writer : 索引执行时将使用的{@link IndexWriter}，如果为空，使用索引执行器创建时的默认IndexWriter
     * @param recorder : 索引建立时将使用的recorder
     */
    public synchronized void addIndexRunner(FixedFrequencyIndexRunner runner, IndexWriter writer, IndexHistoryRecorder recorder, IndexLock lock) {
        // Same as the boolean overload with executeImmediately false.
        addIndexRunner(runner, writer, recorder, lock, false);
    }

    /**
     * 向调度器添加一个索引执行器
     * 
     * @param runner : 索引执行器
     * @param writer : 索引执行时将使用的{@link IndexWriter}，如果为空，使用索引执行器创建时的默认IndexWriter
     * @param recorder : 索引建立时将使用的recorder
     * @param executeImmediately ： 是否立即执行
     */
    public synchronized void addIndexRunner(FixedFrequencyIndexRunner runner, IndexWriter writer, IndexHistoryRecorder recorder, IndexLock lock,
            boolean executeImmediately) {

        InfoLogger.info("Add a index runner【{}】to FreqIndexRunnerScheduler", runner);
        // An existing entry with the same index and key name is replaced, so adding twice keeps
        // only the newest settings.
        Map<String, FreqIndexInfo> infoMap = removeOldInfo(runner);
        FreqIndexInfo info = new FreqIndexInfo(runner);

        info.setHistoryRecorder(recorder);
        info.setWriter(writer);
        info.setLock(lock);
        // Starting from now puts the first timed run one interval after the add. When the recorder
        // knows a last index time, that time is used instead, so a task overdue since its recorded
        // run fires on the next scan. A recorder error is logged and now is kept.
        info.setLastRunTime(System.currentTimeMillis());

        infoMap.put(runner.getKeyName(), info);
        if (executeImmediately) {
            // Null arguments make IndexRunRunner fall back to the writer, recorder and lock just
            // stored on the info.
            executor.execute(new IndexRunRunner(info, null, null, null, null));
        } else {
            if (recorder != null) {
                try {
                    Date time = recorder.getLastIndexTime(runner.getIndexName(), runner.getKeyName());
                    if (time != null) {
                        info.setLastRunTime(time.getTime());
                    }
                } catch (IndexException e) {
                    logger.error("Get last index time error", e);
                }
            }
        }
    }

    /**
     * Called only from the synchronized add methods, so the get-then-put that creates an inner map
     * does not race. The displaced info is discarded without closing its runner.
     */
    private Map<String, FreqIndexInfo> removeOldInfo(FixedFrequencyIndexRunner runner) {
        Map<String, FreqIndexInfo> infoMap = runnerMap.get(runner.getIndexName());
        if (infoMap == null) {
            // Inner maps are concurrent too, as getIndexInfo and pauseSchedule read them without the
            // scheduler lock that the methods changing them hold.
            infoMap = new ConcurrentHashMap<String, FreqIndexInfo>();
            runnerMap.put(runner.getIndexName(), infoMap);
        }
        infoMap.remove(runner.getKeyName());
        return infoMap;
    }

    /**
     * 向调度器添加一个索引执行器
     * 
     * @param runner : 索引执行器
     * @param writer : 索引执行时将使用的{@link IndexWriter}，如果为空，使用索引执行器创建时的默认IndexWriter
     * @param recorder : 索引建立时将使用的recorder
     *        <p>
     *        第一次触发时间：<br>
     *        如果runner的interval为0或>=24*60*60*1000，以天为一次触发周期<br>
     *        否则以小时为一次触发周期<br>
     *        <li>1. 日期:时间(2010-05-10 12:20:10)</li>
     *        <li>2. 时间(12:20:10)</li>
     *        <p>
     *        <b>传入其他格式将造成第一次的执行时间为当前时间</b>
     */
    public synchronized void addIndexRunner(FixedFrequencyIndexRunner runner, IndexWriter writer, IndexHistoryRecorder recorder, IndexLock lock,
            String firstRunTime) {

        InfoLogger.info("Add a index runner【{}】to FreqIndexRunnerScheduler,firstRunTime【{}】", runner,
                firstRunTime);
        long runTime = 0;
        Map<String, FreqIndexInfo> infoMap = removeOldInfo(runner);
        FreqIndexInfo info = new FreqIndexInfo(runner);

        info.setHistoryRecorder(recorder);
        info.setWriter(writer);
        info.setLock(lock);
        info.setLastRunTime(System.currentTimeMillis());

        infoMap.put(runner.getKeyName(), info);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        long interval = runner.getInterval();

        // 任务的间隔时间小于一天时以一小时为周期，否则以一天为周期
        interval = interval == 0 || interval >= DAY ? DAY : HOUR;

        // The full date-time pattern is tried first. On failure the format switches to HH:mm:ss
        // and the text is parsed again, which yields that time of day on 1970-01-01. Text matching
        // neither pattern falls back to the current time.
        try {
            runTime = format.parse(firstRunTime).getTime();
        } catch (ParseException e) {
            format = new SimpleDateFormat("HH:mm:ss");
        }
        if (runTime == 0) {
            try {
                runTime = format.parse(firstRunTime).getTime();
            } catch (ParseException e) {
                runTime = System.currentTimeMillis();
            }
        }

        // Steps forward by whole periods until runTime is not before the clock. Example: runner
        // interval 2 hours and firstRunTime 2010-05-10 12:20:10 give an HOUR period, so runTime
        // becomes the first whole number of hours after that instant that is not before now.
        while (runTime < System.currentTimeMillis()) {
            runTime += interval;
        }

        // Backdating by the runner's own interval makes the check thread's test (elapsed since
        // last run at least the interval) first pass at runTime. The recorder's last index time is
        // not consulted in this overload.
        info.setLastRunTime(runTime - (runner.getInterval()));

    }

    /**
     * 删除调度器中的某一索引任务或全部同名任务 {@link #removeIndexRunner(String, String)}
     * 
     * @param index
     * @param keyName
     */
    public synchronized void removeIndexRunner(String index, String keyName) {
        // An empty keyName drops the whole index. Removed runners are not closed, and a run
        // already submitted still executes.
        if (StringUtils.isEmpty(keyName)) {
            runnerMap.remove(index);
        } else {
            Map<String, FreqIndexInfo> infoMap = runnerMap.get(index);
            if (infoMap != null) {
                infoMap.remove(keyName);
            }
        }
    }

    /**
     * 通知调度器立即执行某待索引任务，不论是否已到达预定执行时间。
     * 
     * @param index
     * @param keyName
     * @param writer
     * @param recorder
     * @param lock
     * @param properties
     */
    public synchronized void invokeRunner(String index, String keyName, IndexWriter writer,
            IndexHistoryRecorder recorder, IndexLock lock, PropertiesMap properties) {
        // Runs regardless of pause flags and schedule. Non-null writer, recorder and lock override
        // the task's own for this run only, and an unknown index or key is ignored. A run stamps
        // its start as the last run time, so the timed schedule then counts from this manual run.
        if (StringUtils.isNotEmpty(keyName)) {
            FreqIndexInfo info = getFreqIndexInfo(index, keyName);
            if (info != null) {
                executor.execute(new IndexRunRunner(info, writer, recorder, lock, properties));
            }
        } else {
            Collection<FreqIndexInfo> infos = getFreqIndexInfo(index);
            if (infos == null) {
                return;
            }
            for (FreqIndexInfo info : infos) {
                executor.execute(new IndexRunRunner(info, writer, recorder, lock, properties));
            }
        }
    }

    /**
     * 调度器是否管理指定名称的索引任务
     * 
     * @param index
     * @param keyName
     * @return
     */
    public synchronized boolean hasRunner(String index, String keyName) {
        // Uses isNotBlank, unlike the isNotEmpty checks elsewhere, so a keyName of only spaces
        // just tests whether the index is known.
        if (StringUtils.isNotBlank(keyName)) {
            return getFreqIndexInfo(index, keyName) != null;
        }
        return runnerMap.containsKey(index);
    }

    /**
     * Returns the absolute epoch-millisecond time of the next due run (last run time plus
     * interval) rather than a delay, or -1 for an unknown task.
     */
    public long getNextFireDelay(String index, String keyName) {
        FreqIndexInfo info = getFreqIndexInfo(index, keyName);
        if (info != null) {
            return info.getLastRunTime() + info.getRunner().getInterval();
        }
        return -1;
    }

    /**
     * 获取调度器中的某一索引任务，或某一索引下的所有索引任务
     * 
     * @param index
     * @param keyName
     * @return
     */
    public List<FreqIndexInfo> getIndexInfo(String index, String keyName) {
        // An unknown keyName throws IllegalArgumentException, while an unknown index yields an
        // empty list. A single result comes in a fixed-size list, the empty list is immutable, and
        // the index-wide result is a copy.
        if (StringUtils.isNotEmpty(keyName)) {
            FreqIndexInfo info = getFreqIndexInfo(index, keyName);
            if (info == null) {
                throw new IllegalArgumentException("FreqIndexRunner with keyName[" + keyName + "] is not exsits");
            }
            return Arrays.asList(new FreqIndexInfo[] { info });
        }
        Collection<FreqIndexInfo> infos = getFreqIndexInfo(index);
        if (infos == null) {
            return Collections.EMPTY_LIST;
        }
        return new ArrayList<FreqIndexInfo>(infos);
    }

    /**
     * 获取所有已管理索引任务的索引名称
     * 
     * @return
     */
    public String[] getIndexKeys() {
        // A snapshot of index names; toArray allocates a larger array if names were added after
        // size was read.
        return runnerMap.keySet().toArray(new String[runnerMap.size()]);
    }

    /**
     * Synchronizes on itself, the same object as checkThread, so pause, resume and stop contend
     * for this monitor, which wait releases.
     */
    private class IndexCheckThread extends Thread {

        public IndexCheckThread() {
            super("FreqIndexCheckThread");
        }

        public void run() {
            long time = 0;
            // Each pass takes its own monitor, then the scheduler's, the order stop relies on. A
            // scan follows every return from wait, whether from timeout, notify or a spurious
            // wakeup.
            while (true) {
                synchronized (this) {
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    try {
                        if (paused) {
                            wait();
                        } else {
                            wait(1000);
                        }
                    } catch (InterruptedException e) {
                        return;
                    }
                    // One clock read per scan, so all tasks are compared against the same instant.
                    // A task is due when the elapsed time is at least its interval. With interval
                    // 0, an unpaused task is submitted on every scan once its last run time is not
                    // in the future.
                    time = System.currentTimeMillis();
                    synchronized (FreqIndexRunnerScheduler.this) {
                        for (Map<String, FreqIndexInfo> infoMap : runnerMap.values()) {
                            for (FreqIndexInfo info : infoMap.values()) {
                                if (info.isPaused() || time - info.getLastRunTime() < info.getRunner().getInterval()) {
                                    continue;
                                }
                                // Stamped on submission too, so a run still queued is not submitted again.
                                info.setLastRunTime(time);
                                executor.execute(new IndexRunRunner(info, null, null, null, null));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * One execution of a task, with its writer, recorder and lock resolved at construction.
     */
    private class IndexRunRunner implements Runnable {

        private FreqIndexInfo info;

        private IndexWriter writer;
        private IndexLock lock;

        private IndexHistoryRecorder recorder;

        private PropertiesMap properties;

        /**
         * A null writer, recorder or lock falls back to the one stored on the info. The writer can
         * still end up null, which the log message reports as using the runner's default.
         */
        public IndexRunRunner(FreqIndexInfo info, IndexWriter writer, IndexHistoryRecorder recorder, IndexLock lock, PropertiesMap properties) {
            this.info = info;
            if (writer == null) {
                writer = info.getWriter();
            }
            if (recorder == null) {
                recorder = info.getHistoryRecorder();
            }
            if (lock == null) {
                lock = info.getLock();
            }
            this.writer = writer;
            this.recorder = recorder;
            this.lock = lock;
            this.properties = properties;
        }

        public void run() {
            // Stamped again at start, so the next timed run comes one interval after this run
            // began, not after it was queued.
            info.setLastRunTime(System.currentTimeMillis());
            FixedFrequencyIndexRunner runner = info.getRunner();
            try {
                InfoLogger.info("Start index execute for 【 {} 】."
                        + (writer == null ? "Use default IndexWriter" : "Use IndexWriter:[" + writer + "]"), runner);
                runner.execute(writer, recorder, lock, properties);
                InfoLogger.info("Index execute for 【 {} 】 finish.", runner);

                info.setLastRunSuccess(true);
            } catch (Throwable e) {
                // Catching Throwable means any failure, Error included, is logged and marks the
                // run as failed while the pool thread keeps running.
                info.setLastRunSuccess(false);
                logger.error("IndexRunner : [" + runner + "] occur a error while executing", e);
            }
        }
    }

    /**
     * Shared instance; the constructors are package-private, so code outside this package reaches
     * the scheduler only through this.
     */
    public static final FreqIndexRunnerScheduler getGobalInstance() {
        return gobalInstance;
    }
}
