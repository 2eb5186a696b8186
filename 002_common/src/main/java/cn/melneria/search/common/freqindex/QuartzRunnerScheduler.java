/*
 * Schedules fixed-frequency index runners on one JVM-wide Quartz scheduler, registering each
 * runner as a durable job whose group is the index name and whose name is the runner's key name.
 * Each job's data map carries a FreqIndexInfo bundling the runner with its writer, history
 * recorder and lock. Later pause, resume, trigger, lookup and removal calls find the job again by
 * that group and name. A blank key name widens most operations to the whole index group, and stop
 * closes every runner before shutting the scheduler down.
 */
package cn.melneria.search.common.freqindex;

import cn.melneria.search.common.IndexWriter;
import cn.melneria.search.common.freqindex.indexlock.IndexLock;
import cn.melneria.search.common.util.InfoLogger;
import cn.melneria.search.common.util.PropertiesMap;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.impl.JobDetailImpl;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.impl.triggers.CronTriggerImpl;
import org.quartz.impl.triggers.SimpleTriggerImpl;
import org.quartz.spi.MutableTrigger;

/**
 * 用于固定频率的任务，在JVM内定时刷新的索引
 * 基于Quartz的runner调度器定时执行的任务
 *
 */
public class QuartzRunnerScheduler implements IndexRunnerScheduler {

    /**
     * Started in the constructor and shared by every instance method; once stop has shut it down
     * it cannot be restarted.
     */
    private Scheduler scheduler;

    /**
     * Takes Quartz's default scheduler and starts it at once, so triggers fire as soon as jobs are
     * added; Quartz errors are rethrown unchecked.
     */
    QuartzRunnerScheduler() {
        try {
            scheduler = StdSchedulerFactory.getDefaultScheduler();
            scheduler.start();
        } catch (SchedulerException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void pauseSchedule() {
        try {
            scheduler.pauseAll();
        } catch (SchedulerException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Trigger keys use the same (keyName, index) pair as job keys, so a blank keyName pauses every
     * trigger in the index group and a named one pauses just that runner.
     */
    @Override
    public boolean pauseSchedule(String index, String keyName) {
        validate(index, "index");
        try {
            if(StringUtils.isEmpty(keyName)) {
                scheduler.pauseTriggers(GroupMatcher.triggerGroupEquals(index));
            } else {
                scheduler.pauseTrigger(new TriggerKey(keyName, index));
            }
            return true;
        } catch (SchedulerException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Pausing first keeps new firings from starting while runners are closed, and shutdown(true)
     * then blocks until jobs already executing have finished.
     */
    @Override
    public void stop() {
        try {
        	//暂停所有job
        	scheduler.pauseAll();
            Set<JobKey> jks = scheduler.getJobKeys(GroupMatcher.anyJobGroup());
            for(JobKey jobKey : jks) {
            	//关闭所有runner
            	JobDetail detail = scheduler.getJobDetail(jobKey);
                if(detail != null) {
                    // Reads back the FreqIndexInfo that createJobDetail stored under RUNNER_KEY.
                    FreqIndexInfo info = (FreqIndexInfo) detail.getJobDataMap().get(QuartzIndexRunJob.RUNNER_KEY);
                    info.getRunner().close();
                }
            }
            //等待运行中的job结束后关闭调度器
            scheduler.shutdown(true);
        } catch (SchedulerException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void resumeSchedule() {
        try {
            scheduler.resumeAll();
        } catch (SchedulerException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Mirrors the two-argument pauseSchedule: a blank keyName resumes the whole index group.
     */
    @Override
    public synchronized boolean resumeSchedule(String index, String keyName) {
        validate(index, "index");
        try {
            if(StringUtils.isEmpty(keyName)) {
                scheduler.resumeTriggers(GroupMatcher.triggerGroupEquals(index));
            } else {
                scheduler.resumeTrigger(new TriggerKey(keyName, index));
            }
            return true;
        } catch (SchedulerException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Needs both index and key name because it inspects a single trigger; any state other than
     * PAUSED, such as NORMAL or BLOCKED, reports false.
     */
    @Override
    public boolean getPaused(String index, String keyName) {
        validate(index, "index");
        validate(keyName, "keyName");
        try {
            Trigger.TriggerState state = scheduler.getTriggerState(new TriggerKey(keyName, index));
            if(state == null) {
                throw new IllegalArgumentException("IndexRunner with key[" + keyName + "] isn't exsits");
            } else {
                if(state == Trigger.TriggerState.PAUSED) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (SchedulerException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void addIndexRunner(FixedFrequencyIndexRunner runner, IndexWriter writer, IndexHistoryRecorder recorder, IndexLock lock) {
        this.addIndexRunner(runner, writer, recorder, lock, false);
    }

    /**
     * Builds an interval trigger whose first firing comes one interval after now, so a runner
     * added with executeImmediately false first runs only after waiting a full interval.
     */
    @Override
    public void addIndexRunner(FixedFrequencyIndexRunner runner, IndexWriter writer, IndexHistoryRecorder recorder, IndexLock lock, boolean executeImmediately) {
        JobDetail detail = createJobDetail(runner, writer, recorder, lock);
        try {
            // A repeat count of -1 is Quartz's repeat-indefinitely value, so the runner keeps
            // firing every interval until it is paused or removed.
            SimpleTriggerImpl trigger = new SimpleTriggerImpl(runner.getKeyName(), runner.getIndexName(), -1, runner.getInterval());

            // With an interval of Long.MAX_VALUE the sum wraps to a negative number, which is
            // below the interval, so the start falls back to the interval itself as an epoch time.
            long start = System.currentTimeMillis() + runner.getInterval();
            if(start < runner.getInterval()) { //避免溢出
                start = runner.getInterval();
            }
            trigger.setStartTime(new Date(start));
            //错过触发时立即执行，并保留剩余的重复次数
            trigger.setMisfireInstruction(SimpleTrigger.MISFIRE_INSTRUCTION_RESCHEDULE_NOW_WITH_REMAINING_REPEAT_COUNT);

            scheduler.scheduleJob(detail, trigger);
            InfoLogger.info("Add a runner【{}】to scheduler", runner);
            // The manual trigger fires once now, alongside the recurring schedule, which still
            // starts one interval later.
            if(executeImmediately) {
                scheduler.triggerJob(detail.getKey());
            }
        } catch (SchedulerException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Packs the runner and its collaborators into one FreqIndexInfo, which stop and getIndexInfo
     * later cast back out of the job's data map.
     */
    private JobDetail createJobDetail(FixedFrequencyIndexRunner runner, IndexWriter writer, IndexHistoryRecorder recorder, IndexLock lock) {
        JobKey key = new JobKey(runner.getKeyName(), runner.getIndexName());

        JobDataMap map = new JobDataMap();
        FreqIndexInfo info = new FreqIndexInfo(runner);
        info.setHistoryRecorder(recorder);
        info.setLock(lock);
        info.setWriter(writer);
        map.put(QuartzIndexRunJob.RUNNER_KEY, info);

        JobDetailImpl detail = new JobDetailImpl();
        detail.setJobDataMap(map);
        detail.setGroup(null);
        // Durability keeps the job stored even when it has no trigger, so invokeRunner can still
        // fire it by key.
        detail.setDurability(true);
        detail.setKey(key);
        detail.setJobClass(QuartzIndexRunJob.class);
        detail.setRequestsRecovery(false);

        return detail;
    }

    /**
     * Replaces the runner's interval with a cron schedule; an invalid expression surfaces as a
     * RuntimeException wrapping the ParseException.
     */
    @Override
    public void addIndexRunner(FixedFrequencyIndexRunner runner, IndexWriter writer, IndexHistoryRecorder recorder, IndexLock lock, String timeExpression) {
        JobDetail detail = createJobDetail(runner, writer, recorder, lock);
        try {
            Trigger trigger = new CronTriggerImpl(runner.getKeyName(), runner.getIndexName(), timeExpression);
            //错过触发时不补执行
            ((MutableTrigger) trigger).setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING);

            scheduler.scheduleJob(detail, trigger);
            InfoLogger.info("Add a runner【{}】to scheduler with CronExpression:{}.Will be ignore interval of the FixedFrequencyIndexRunner", runner, timeExpression);
        } catch (SchedulerException e) {
            throw new RuntimeException(e);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A blank keyName deletes every job in the index group; deleting a job in Quartz also removes
     * its triggers.
     */
    @Override
    public void removeIndexRunner(String index, String keyName) {
        validate(index, "index");
        try {
            if(StringUtils.isEmpty(keyName)) {
                scheduler.deleteJobs(new ArrayList<JobKey>(scheduler.getJobKeys(GroupMatcher.jobGroupEquals(index))));
            } else {
                scheduler.deleteJob(new JobKey(keyName, index));
            }
        } catch (SchedulerException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The writer, recorder, lock and properties go into a data map attached only to this manual
     * firing, leaving the job's stored FreqIndexInfo unchanged; with a blank keyName every runner
     * of the index fires once.
     */
    @Override
    public void invokeRunner(String index, String keyName, IndexWriter writer, IndexHistoryRecorder recorder, IndexLock lock, PropertiesMap properties) {
        validate(index, "index");
        JobDataMap map = new JobDataMap();
        map.put(QuartzIndexRunJob.WRITER_KEY, writer);
        map.put(QuartzIndexRunJob.RECORDER_KEY, recorder);
        map.put(QuartzIndexRunJob.LOCK_KEY, lock);
        map.put(QuartzIndexRunJob.PROPERTIES_KEY, properties);

        try {
            if(StringUtils.isEmpty(keyName)) {
                Set<JobKey> keys = scheduler.getJobKeys(GroupMatcher.jobGroupEquals(index));
                for(JobKey key: keys) {
                    scheduler.triggerJob(key, map);
                }
            } else {
                scheduler.triggerJob(new JobKey(keyName, index), map);
            }
        } catch (SchedulerException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * With a blank keyName it reports whether any job group carries the index name.
     */
    @Override
    public boolean hasRunner(String index, String keyName) {
        validate(index, "index");
        try {
            if(StringUtils.isNotEmpty(keyName)) {
                return scheduler.checkExists(new JobKey(keyName, index));
            } else {
                if(!scheduler.getJobGroupNames().contains(index)) {
                    return false;
                } else {
                    return true;
                }
            }
        } catch (SchedulerException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public long getNextFireDelay(String index, String keyName) {
        validate(index, "index");
        validate(keyName, "keyName");
        try {
            Trigger trigger = scheduler.getTrigger(new TriggerKey(keyName, index));
            if(trigger == null) {
                return -1L;
            } else {
                long v = trigger.getNextFireTime().getTime() - System.currentTimeMillis();
                v = -1; //始终返回-1
                return v;
            }
        } catch (SchedulerException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A missing named runner raises IllegalArgumentException, while an index with no jobs yields
     * an empty list.
     */
    @Override
    public List<FreqIndexInfo> getIndexInfo(String index, String keyName) {
        validate(index, "index");
        try {
            if(StringUtils.isNotEmpty(keyName)) {
                JobDetail detail = scheduler.getJobDetail(new JobKey(keyName, index));
                if(detail == null) {
                    throw new IllegalArgumentException("IndexRunner with key[" + keyName + "] isn't exsits");
                }
                return Arrays.asList((FreqIndexInfo) detail.getJobDataMap().get(QuartzIndexRunJob.RUNNER_KEY));
            } else {
                Set<JobKey> keys = scheduler.getJobKeys(GroupMatcher.jobGroupEquals(index));
                if(CollectionUtils.isEmpty(keys)) {
                    return Collections.emptyList();
                } else {
                    List<FreqIndexInfo> infos = new ArrayList<FreqIndexInfo>(keys.size());
                    for(JobKey key: keys) {
                        JobDetail detail = scheduler.getJobDetail(key);
                        infos.add((FreqIndexInfo) detail.getJobDataMap().get(QuartzIndexRunJob.RUNNER_KEY));
                    }
                    return infos;
                }
            }
        } catch (SchedulerException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Job groups are index names, so this lists each index that currently has a registered runner.
     */
    @Override
    public String[] getIndexKeys() {
        try {
            List<String> keyNames = scheduler.getJobGroupNames();
            return keyNames.toArray(new String[keyNames.size()]);
        } catch (SchedulerException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Volatile so that a thread passing the unsynchronized null check sees a fully constructed
     * scheduler.
     */
    private static volatile QuartzRunnerScheduler instance;

    /**
     * Double-checked locking builds the shared instance once; later callers return it without
     * taking the class lock.
     */
    public static final IndexRunnerScheduler getGobalInstance() {
        if(instance == null) {
            synchronized (QuartzRunnerScheduler.class) {
                if (instance == null) {
                    instance = new QuartzRunnerScheduler();
                } else {
                    return instance;
                }
            }
        }
        return instance;
    }

    /**
     * Treats both null and "" as missing and rejects them with IllegalArgumentException naming the
     * parameter.
     */
    private static void validate(String value, String name) {
        if(StringUtils.isEmpty(value)) {
            throw new IllegalArgumentException(name + " can't be empty");
        }
    }



}
