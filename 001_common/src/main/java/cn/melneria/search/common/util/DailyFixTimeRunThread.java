/*
 * Runs a task once a day at a fixed wall-clock time on its own thread. The constructor turns the
 * time expression into a start Date. run then loops: it sleeps until that time, calls the supplied
 * Runnable and then the overridable doRun hook, and advances the shared runTime by one day.
 * Interrupting the thread through shutdown ends the loop, and setOnlyRunOnce stops it after the
 * next run. An exception thrown by the task leaves run and ends the thread.
 */
package cn.melneria.search.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * 如果当前时间小于2013-12-19 00:01:00,那么程序启动后将会在2013-12-19 00:01:00执行runncable，
 * 然后每天的00:01:00执行runnable。如果当前时间为2013-12-19 12:00:00那么程序启动后将会在
 * 2013-12-20 00:01:00执行runnable。。。
 */
public class DailyFixTimeRunThread extends Thread {

	private static Logger logger = Logger.getLogger(DailyFixTimeRunThread.class);

	/**
	 * One day in milliseconds, 86,400,000; the schedule always steps by this fixed amount.
	 */
	private static final int MS_OF_DAY = 24 * 3600 * 1000;

	private Date runTime;

	private Runnable runnable;

	// 只执行一次
	private volatile boolean onlyRunOnce;

	// 可以禁止
	private boolean enableRun = true;

	/**
	 * No Runnable is set here, so only an overriding doRun does work.
	 */
	public DailyFixTimeRunThread(String runTime, String threadName) {
		super(threadName);
		this.runTime = getTimeByExp(runTime);
	}

	/**
	 * This form keeps the default thread name.
	 */
	public DailyFixTimeRunThread(String runTime, Runnable runnable) {
		this.runTime = getTimeByExp(runTime);
		this.runnable = runnable;
	}

	/*
	 * 将表达式转化为时间
	 */
	private Date getTimeByExp(String time) {
		// 表达是必须情况：
		// 2013-12-19 00:02:00格式
		// 00:02:00格式
		// 必须是以上格式之一
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if (time == null) {
			time = sdf.format(new Date());
		}
		Date ret = null;
		String dateStr = null;
		try {
			ret = sdf.parse(time);
		} catch (ParseException e) {
			// A time-only expression such as 00:02:00 fails the full parse, gets today's date put
			// in front of it and is parsed again; text matching neither format falls back to the
			// current moment.
			dateStr = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		}
		if (ret == null) {
			if (dateStr == null) {
				// 如果满足这个条件时 就采用周期为天的形式.
				sdf = new SimpleDateFormat("HH:mm:ss");
			} else {
				time = dateStr + " " + time;
			}
			try {
				ret = sdf.parse(time);
			} catch (ParseException e) {
				ret = new Date();
			}
		}
		return ret;
	}

	/*
	 * 睡眠到time为当前时间，并且有机会执行doRun()方法
	 * @see java.lang.Thread#run()
	 */
	public final void run() {
		// enableRun is read once, when the thread starts, so it must be set before start.
		if(!enableRun){
			return;
		}
		while (true) {
			try {
				sleepToRun();
			} catch (InterruptedException e) {
				break;
			}
			if (runnable != null) {
				runnable.run();
			}
			doRun();
			// The flag is checked after the task, so setting it during a run lets that run finish
			// and then ends the loop.
			if (onlyRunOnce) {
				break;
			}
		}
	}

	/*
	 * 将runTime推进到当前时间之后，然后睡眠到该时间
	 */
	private synchronized void sleepToRun() throws InterruptedException {
		try {
			Date now = new Date();
			// Moves runTime forward in whole days until it is not before now: with runTime at
			// today 00:01:00 and now at 12:00:00, one step gives tomorrow 00:01:00 and a sleep of
			// 12 hours 1 minute.
			while (runTime.getTime() < now.getTime()) {
				runTime.setTime(runTime.getTime() + MS_OF_DAY);
			}
			long timeToSpleep = runTime.getTime() - now.getTime();
			logger.debug("Sleep " + timeToSpleep + " ms to run");
			Thread.sleep(timeToSpleep);
			// Advancing right after waking makes the next loop target the following day instead of
			// firing again at once.
			runTime.setTime(runTime.getTime() + MS_OF_DAY);
		} catch (InterruptedException e) {
			logger.error("sleep interrupted", e);
			throw e;
		}
	}
	/**
	 * 如果有这个方法的需求就继承覆盖此方法，继承该类的doRun()方法代码在时间到时将会被调用
	 */
	protected void doRun() {

	}
	
	public void setOnlyRunOnce(boolean onlyRunOnce){
		this.onlyRunOnce = onlyRunOnce;
	}

	public void shutdown() {
		interrupt();
	}
	
	public void setEnableRun(boolean enableRun){
		this.enableRun = enableRun;
	}
}
