/*
 * Drives the index runner schedulers end to end with TestRunner, whose source yields the same two
 * batches on every run and whose clock advances one second per call. runScheduler holds the shared
 * scenario: an immediate run, a timed run that starts where the first ended, a pause that stops
 * timed runs, an invoked run that waits for a held IndexLock, then resume and removal. Each
 * scheduler test passes in its lock together with hold and release callbacks. The other tests
 * block a recorder or a data source on a latch, to check that stop() returns and that a due run is
 * submitted only once.
 */
package cn.melneria.search.common.freqindex;

import static org.junit.Assert.*;

import cn.melneria.search.common.BatchSource;
import cn.melneria.search.common.IndexDataSource;
import cn.melneria.search.common.IndexException;
import cn.melneria.search.common.QueryDelete;
import cn.melneria.search.common.RecordingWriter;
import cn.melneria.search.common.freqindex.indexlock.FileIndexLock;
import cn.melneria.search.common.freqindex.indexlock.IndexLock;
import cn.melneria.search.common.freqindex.indexlock.ReentrantIndexLock;
import cn.melneria.search.common.util.PropertiesMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SchedulerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A runner whose source yields two batches (adds, id deletes, a query delete) each run. */
	static class TestRunner extends BaseFixedFreqIndexRunner {
		/**
		 * The lists are synchronized because runs fill them on scheduler threads while the test
		 * thread reads their sizes in waitFor; froms gets one entry per createDataSource call, so
		 * its size counts the runs that started.
		 */
		final List<Date> froms = Collections.synchronizedList(new ArrayList<Date>());
		final List<Date> tos = Collections.synchronizedList(new ArrayList<Date>());
		final List<PropertiesMap> properties = Collections.synchronizedList(new ArrayList<PropertiesMap>());

		TestRunner(String name, RecordingWriter writer, long interval) {
			super(name, writer, interval);
		}

		@Override
		protected Date getCurrentTime() {
			// whole seconds, as the history file keeps them
			Date to = new Date(1700000000000L + tos.size() * 1000L);
			tos.add(to);
			return to;
		}

		@Override
		@SuppressWarnings("unchecked")
		protected IndexDataSource createDataSource(Date from, Date to, PropertiesMap props) {
			froms.add(from);
			properties.add(props);
			List<List<String>[]> batches = new ArrayList<List<String>[]>();
			// Batch one adds a1 and a2 and deletes d1 and the query key; batch two adds a3 and
			// deletes d2, which makes the five writes assertOneRun expects.
			batches.add(new List[] { Arrays.asList("a1", "a2"), Arrays.asList("d1", "q:type:x") });
			batches.add(new List[] { Arrays.asList("a3"), Arrays.asList("d2") });
			return new BatchSource(batches) {
				protected Object deleteKey(String key) {
					// Only keys with the "q:" prefix become query deletes of the rest, e.g.
					// "q:type:x" becomes the query "type:x"; every other key is deleted by id.
					return key.startsWith("q:") ? new QueryDelete(key.substring(2)) : key;
				}
			};
		}
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		// The condition is checked before the deadline, so one that already holds returns at once;
		// otherwise it is polled every 50 ms and the assertion fails once 15 seconds have passed.
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** One run's writes: deletes by id and by query first, then the adds, batch after batch. */
	static void assertOneRun(RecordingWriter writer, int run) {
		// Every run makes exactly five writes, so run n starts at index n * 5 (run 2 covers 10 to
		// 14); this holds only while runs on the shared writer do not overlap.
		assertEquals("{\"delete\":[\"d1\"]}", writer.written.get(run * 5).toJSONString());
		assertEquals("{\"deleteByQuery\":[\"type:x\"]}", writer.written.get(run * 5 + 1).toJSONString());
		assertEquals("{\"add\":[{\"id\":\"a1\"},{\"id\":\"a2\"}]}", writer.written.get(run * 5 + 2).toJSONString());
		assertEquals("{\"delete\":[\"d2\"]}", writer.written.get(run * 5 + 3).toJSONString());
		assertEquals("{\"add\":[{\"id\":\"a3\"}]}", writer.written.get(run * 5 + 4).toJSONString());
	}

	private void runScheduler(final IndexRunnerScheduler scheduler, String name, IndexLock lock, Callable<Void> holdLock,
			Callable<Void> releaseLock) throws Exception {
		final RecordingWriter writer = new RecordingWriter();
		// A 1500 ms interval keeps the timed runs within the waits below.
		final TestRunner runner = new TestRunner(name, writer, 1500);
		// A fresh folder means no last index time is recorded yet, so the first run gets a null
		// start.
		FileIndexHistroyRecorder recorder = new FileIndexHistroyRecorder("history_", tmp.newFolder().getPath());
		// The trailing true makes the first run start at once, which the wait below for two runs
		// relies on.
		scheduler.addIndexRunner(runner, null, recorder, lock, true);
		assertTrue(scheduler.hasRunner(name, name));

		// the immediate run, then a timed one that starts from the time the first recorded
		waitFor(() -> runner.froms.size() >= 2 && !runner.isExecuting());
		assertNull(runner.froms.get(0));
		assertEquals(runner.tos.get(0), runner.froms.get(1));
		assertOneRun(writer, 0);
		assertOneRun(writer, 1);

		assertTrue(scheduler.pauseSchedule(name, name));
		assertTrue(scheduler.getPaused(name, name));
		// The short sleep and the wait let a run that was already under way finish; the 2 s after
		// it is longer than the 1500 ms interval, so an unchanged count shows that no timed run
		// fired while paused.
		Thread.sleep(300);
		waitFor(() -> !runner.isExecuting());
		int runs = runner.froms.size();
		Thread.sleep(2000);
		assertEquals(runs, runner.froms.size());

		// invoked while paused, with a held lock: the run waits until the lock is given back
		holdLock.call();
		PropertiesMap props = new PropertiesMap();
		props.put("full", new String[] { "true" });
		scheduler.invokeRunner(name, name, null, null, null, props);
		Thread.sleep(500);
		// No new run 500 ms after the invoke shows that the run is blocked on the lock and not
		// skipped.
		assertEquals(runs, runner.froms.size());
		releaseLock.call();
		waitFor(() -> runner.froms.size() == runs + 1 && !runner.isExecuting());
		// assertSame checks that the very props object reaches createDataSource.
		assertSame(props, runner.properties.get(runs));
		assertOneRun(writer, runs);

		assertTrue(scheduler.resumeSchedule(name, name));
		assertFalse(scheduler.getPaused(name, name));
		waitFor(() -> runner.froms.size() > runs + 1);
		scheduler.removeIndexRunner(name, null);
		assertFalse(scheduler.hasRunner(name, name));
	}

	@Test
	public void freqSchedulerRunsPausesResumesAndInvokes() throws Exception {
		// The scheduler owns threads, so stop() sits in the finally block to end them even when an
		// assertion fails.
		final FreqIndexRunnerScheduler scheduler = new FreqIndexRunnerScheduler(2);
		final ReentrantIndexLock lock = new ReentrantIndexLock();
		try {
			runScheduler(scheduler, "freq", lock, () -> {
				// A timeout of 0 is a single try, so the lock has to be free here.
				assertTrue(lock.lockIndex("freq", "freq", 0));
				return null;
			}, () -> {
				lock.unlockIndex("freq", "freq");
				return null;
			});
		} finally {
			scheduler.stop();
		}
	}

	/** stop() while the check thread's scan waits for the scheduler, which an adding call holds: stop ends. */
	@Test
	public void stopWhileAScanWaitsForTheSchedulerEnds() throws Exception {
		final FreqIndexRunnerScheduler scheduler = new FreqIndexRunnerScheduler(2);
		final CountDownLatch release = new CountDownLatch(1);
		// getLastIndexTime blocks until release is counted down, so any call that reaches it stays
		// held; an interrupt is swallowed and null is returned either way.
		final FileIndexHistroyRecorder recorder = new FileIndexHistroyRecorder("history_", tmp.newFolder().getPath()) {
			public Date getLastIndexTime(String index, String key) throws IndexException {
				try {
					release.await();
				} catch (InterruptedException e) {
				}
				return null;
			}
		};
		// The adding call runs on its own thread because it may block in the recorder; the 1.5 s
		// sleep gives it time to get there.
		new Thread(() -> scheduler.addIndexRunner(new TestRunner("stop", new RecordingWriter(), 60000), null, recorder,
				new ReentrantIndexLock())).start();
		Thread.sleep(1500);
		Thread stopper = new Thread(scheduler::stop);
		stopper.start();
		Thread.sleep(500);
		// stop() is under way on its own thread before the recorder is freed; the test then allows
		// it 10 s to end.
		release.countDown();
		stopper.join(10000);
		assertFalse("stop() hangs", stopper.isAlive());
	}

	/** A due run that waits in the queue behind a long run is submitted once, not on every scan. */
	@Test
	public void queuedRunIsSubmittedOnce() throws Exception {
		final FreqIndexRunnerScheduler scheduler = new FreqIndexRunnerScheduler(2); // one core thread
		final CountDownLatch release = new CountDownLatch(1);
		FileIndexHistroyRecorder recorder = new FileIndexHistroyRecorder("history_", tmp.newFolder().getPath());
		// busy's data source waits on the same latch, so its immediate run keeps a worker busy
		// while queued falls due.
		TestRunner busy = new TestRunner("busy", new RecordingWriter(), 60000) {
			protected IndexDataSource createDataSource(Date from, Date to, PropertiesMap props) {
				try {
					release.await();
				} catch (InterruptedException e) {
				}
				return super.createDataSource(from, to, props);
			}
		};
		final TestRunner queued = new TestRunner("queued", new RecordingWriter(), 3000);
		try {
			scheduler.addIndexRunner(busy, null, recorder, new ReentrantIndexLock(), true);
			scheduler.addIndexRunner(queued, null, recorder, new ReentrantIndexLock());
			Thread.sleep(5500); // due after 3 s, then scanned each second
			release.countDown();
			waitFor(() -> queued.froms.size() >= 1 && !queued.isExecuting());
			// The extra 300 ms gives a duplicate submission time to start a second run before
			// exactly one is asserted.
			Thread.sleep(300);
			assertEquals(1, queued.froms.size());
		} finally {
			// Counting down again in finally frees busy even when an assertion failed before the
			// first countDown, so stop() is not held up.
			release.countDown();
			scheduler.stop();
		}
	}

	@Test
	public void quartzSchedulerRunsPausesResumesAndInvokes() throws Exception {
		// This Quartz system property turns off its update check on startup.
		System.setProperty("org.terracotta.quartz.skipUpdateCheck", "true");
		final FileIndexLock lock = new FileIndexLock(tmp.newFolder().getPath(), 60000);
		runScheduler(QuartzRunnerScheduler.getGobalInstance(), "quartz", lock, () -> {
			assertTrue(lock.lockIndex("quartz", "quartz", 0));
			return null;
		}, () -> {
			lock.unlockIndex("quartz", "quartz");
			return null;
		});
	}
}
