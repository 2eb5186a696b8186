/*
 * Runs work once a day at a fixed wall-clock time on its own thread. The time string becomes a
 * Date; run sleeps until that moment, calls the supplied Runnable and then the doRun hook, and
 * repeats until onlyRunOnce is set. Interrupting the sleep ends the thread.
 */
package cn.melneria.search.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class DaliyFixTimeRunThread extends Thread {
    private static Logger logger = Logger
            .getLogger(DaliyFixTimeRunThread.class);

    /**
     * Milliseconds in one day, added to runTime to move it forward a day.
     */
    private static final int MS_OF_DAY = 24 * 60 * 60 * 1000;

    private Date runTime;
    private Runnable runnable;
    
    /**
     * volatile so a setOnlyRunOnce call from another thread is seen at the loop's end check.
     */
    private volatile boolean onlyRunOnce;

    /**
     * 
     * @param runTime
     *                显示格式为 HH:mm:ss 或 yyyy-MM-dd HH:mm:ss
     */
    public DaliyFixTimeRunThread(String runTime, String threadName) {
        super(threadName);
        this.runTime = getTimeByExp(runTime);
    }

    public DaliyFixTimeRunThread(String runTime, Runnable runnable) {
        this.runTime = getTimeByExp(runTime);
        this.runnable = runnable;
    }

    /**
     * Tries the full date-time pattern, then time of day alone; null, or a string neither pattern
     * accepts, becomes the current time.
     */
    private Date getTimeByExp(String time) {
        // yyyy-MM-dd HH:mm:ss
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (time == null) {
            time = sdf.format(new Date());
        }
        Date ret = null;
        try {
            ret = sdf.parse(time);
        } catch (ParseException e) {
            // do nothing
        }

        if (ret == null) {
            // HH:mm:ss
            sdf = new SimpleDateFormat("HH:mm:ss");
            try {
                // A time-only parse gives that time on 1970-01-01, which sleepToRun rolls forward
                // day by day.
                ret = sdf.parse(time);
            } catch (ParseException e) {
                // unparseable: fall back to the current time
                ret = new Date();
            }
        }
        return ret;
    }

    public final void run() {
        do {
            try {
                sleepToRun();
            } catch (InterruptedException e) {
                return;
            }
            if(runnable != null){
                runnable.run();
            }
            // doRun is called after the Runnable on every pass; it does nothing unless a subclass
            // overrides it.
            doRun();
        } while(! onlyRunOnce);
    }

    private synchronized void sleepToRun() throws InterruptedException {
        try {
            Date now = new Date();
            // Advances by whole days until the target is not in the past; e.g. a 02:00 target at
            // 14:00 becomes 02:00 tomorrow.
            while (runTime.getTime() < now.getTime()) {
                runTime.setTime(runTime.getTime() + MS_OF_DAY);
            }
            long timeToSpleep = runTime.getTime() - now.getTime();
            logger.debug("Sleep " + timeToSpleep + " ms to run");
            Thread.sleep(timeToSpleep);
            // Moves the target a day ahead so the next pass waits until tomorrow instead of
            // running again at once.
            runTime.setTime(runTime.getTime() + MS_OF_DAY);
        } catch (InterruptedException e) {
            logger.error("sleep interrupted", e);
            throw e;
        }

    }

    protected void doRun() {
        
    }

    public void setOnlyRunOnce(boolean onlyRunOnce) {
        this.onlyRunOnce = onlyRunOnce;
    }
    
    public static void main(String[] args){
        new DaliyFixTimeRunThread("","");
    }
}
