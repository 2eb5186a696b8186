/*
 * Checks that TaskOptmizeExecutor runs a named group of callables from a TaskContainer over a
 * two-thread pool while keeping one task in the calling thread, with each result read back by name
 * afterwards. The same group runs twice, so timings from the first round can decide which task the
 * caller runs in the second. A throwing task and an unknown name both read back as null.
 */
package cn.melneria.search.common.concurrency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;

public class TaskOptmizeExecutorTest {

	/**
	 * Builds a task that sleeps the given milliseconds and returns the thread it ran on, so an
	 * assertion can tell the caller thread apart from pool threads.
	 */
	private static Callable<Thread> task(final long sleep) {
		return new Callable<Thread>() {
			public Thread call() throws Exception {
				Thread.sleep(sleep);
				return Thread.currentThread();
			}
		};
	}

	@Test
	public void slowestTaskRunsInCallerThreadAndFailureGivesNull() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(2);
		try {
			TaskOptmizeExecutor executor = new TaskOptmizeExecutor(pool);
			// In round 0 "slow" sleeps 100 ms and nothing is asserted about threads. Round 1 has
			// no sleeps at all, so only what round 0 left behind can single out "slow".
			for (int round = 0; round < 2; round++) {
				TaskContainer c = new TaskContainer();
				c.addTask("fast1", task(0));
				c.addTask("slow", task(round == 0 ? 100 : 0));
				c.addTask("fast2", task(0));
				c.addTask("fail", new Callable<Object>() {
					public Object call() {
						throw new IllegalStateException("fails");
					}
				});
				executor.submitTasks("group", c);
				assertNull(c.getResult("fail"));
				assertNull(c.getResult("absent"));
				Thread slow = c.getResult("slow"), fast1 = c.getResult("fast1"), fast2 = c.getResult("fast2");
				if (round == 1) {
					// the history of round 0 makes "slow" the one run here
					assertSame(Thread.currentThread(), slow);
					assertNotSame(Thread.currentThread(), fast1);
					assertNotSame(Thread.currentThread(), fast2);
				}
			}
			// A new group name with a single task is expected to run that task in the caller
			// thread.
			TaskContainer single = new TaskContainer();
			single.addTask("only", task(0));
			executor.submitTasks("other", single);
			assertEquals(Thread.currentThread(), single.getResult("only"));
		} finally {
			// shutdownNow runs even when an assertion fails, so the pool threads never outlive the
			// test.
			pool.shutdownNow();
		}
	}
}
