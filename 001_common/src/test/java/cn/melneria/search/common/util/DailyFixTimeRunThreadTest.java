/*
 * Tests DailyFixTimeRunThread, which runs a task at a time of day given as HH:mm:ss. A one-shot
 * thread must fire no earlier than its target and within five seconds of it. shutdown must end a
 * thread that is still waiting.
 */
package cn.melneria.search.common.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

public class DailyFixTimeRunThreadTest {

	@Test
	public void runsAtItsTimeOfDay() throws Exception {
		// Rounds to a whole second 1 to 2 seconds ahead, because the HH:mm:ss text cannot carry
		// milliseconds.
		long target = (System.currentTimeMillis() / 1000 + 2) * 1000;
		final AtomicLong ranAt = new AtomicLong();
		DailyFixTimeRunThread t = new DailyFixTimeRunThread(new SimpleDateFormat("HH:mm:ss").format(new Date(target)),
				new Runnable() {
					public void run() {
						ranAt.set(System.currentTimeMillis());
					}
				});
		t.setOnlyRunOnce(true);
		t.start();
		t.join(10000);
		assertFalse(t.isAlive());
		assertTrue(ranAt.get() + " before " + target, ranAt.get() >= target);
		assertTrue(ranAt.get() - target < 5000);

		// shutdown ends a thread still waiting for its time (a day ahead)
		DailyFixTimeRunThread waiting = new DailyFixTimeRunThread(null, "waiting");
		waiting.start();
		waiting.shutdown();
		waiting.join(5000);
		assertFalse(waiting.isAlive());
	}
}
