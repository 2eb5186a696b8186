/*
 * Runs one frequent-index runner as a Quartz job. The FreqIndexInfo comes from the merged job data
 * map, and firings more than 5000 ms late are skipped. The writer, recorder, lock and properties
 * can be overridden per trigger. Each override is removed from the trigger's data map as it is
 * read, and the writer, recorder and lock fall back to the FreqIndexInfo defaults. The job stores
 * the run's start time and success flag on the info, and wraps any failure in a
 * JobExecutionException.
 */
package cn.melneria.search.common.freqindex;

import cn.melneria.search.common.IndexWriter;
import cn.melneria.search.common.freqindex.indexlock.IndexLock;
import cn.melneria.search.common.util.InfoLogger;
import cn.melneria.search.common.util.PropertiesMap;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuartzIndexRunJob implements Job{

	private static Logger logger=LoggerFactory.getLogger(QuartzIndexRunJob.class);
	
	public static final String RUNNER_KEY="index_runner";
	
	public static final String WRITER_KEY="index_writer";
	
	public static final String LOCK_KEY="index_lock";
	
	public static final String RECORDER_KEY="index_recorder";
	
	public static final String PROPERTIES_KEY="index_properties";
	
	public void execute(JobExecutionContext context) throws JobExecutionException {
		FreqIndexInfo info=(FreqIndexInfo)context.getMergedJobDataMap().get(RUNNER_KEY);
		// For example, a job scheduled at 10:00:00 that fires at 10:00:06 gives 6000 > 5000 and is
		// skipped without running.
		if(context.getFireTime().getTime()-context.getScheduledFireTime().getTime()>5000){
			InfoLogger.info("Ignore schedule operation for 【{}】 which is timeout - {}" ,info.getRunner(),context.getScheduledFireTime());
			return;
		}
		IndexWriter writer=(IndexWriter) context.getTrigger().getJobDataMap().remove(WRITER_KEY);
		if(writer==null)writer=info.getWriter();
		IndexHistoryRecorder recorder=(IndexHistoryRecorder) context.getTrigger().getJobDataMap().remove(RECORDER_KEY);
		if(recorder==null)recorder=info.getHistoryRecorder();
		IndexLock lock=(IndexLock) context.getTrigger().getJobDataMap().remove(LOCK_KEY);
		if(lock==null)lock=info.getLock();
		// The properties have no fallback and may be null.
		PropertiesMap properties=(PropertiesMap) context.getTrigger().getJobDataMap().remove(PROPERTIES_KEY);
		InfoLogger.info("Start execute index :{} ,with writer:{},HistoryRecord:{},IndexLock:{}",info.getRunner(),writer,recorder,lock);
		try {
			// The start time is stored before running. The success flag is set only once execute
			// returns or throws.
			info.setLastRunTime(System.currentTimeMillis());
			info.getRunner().execute(writer,recorder,lock, properties);
			info.setLastRunSuccess(true);
		}catch (Throwable e) {
			info.setLastRunSuccess(false);
			logger.error("Job run error",e);
			throw new JobExecutionException(e);
		}
		InfoLogger.info("Execute index :{} finished.",info.getRunner());
	}

}
