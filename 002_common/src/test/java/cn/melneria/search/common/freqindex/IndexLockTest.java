package cn.melneria.search.common.freqindex;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cn.melneria.search.common.TestDb;
import cn.melneria.search.common.freqindex.indexlock.DistributedIndexLock;
import cn.melneria.search.common.freqindex.indexlock.FileIndexLock;
import cn.melneria.search.common.freqindex.indexlock.IndexLock;

/**
 * The cross-host index lock on MariaDB, by both implementations; each host is an instance with its
 * own key.
 */
public class IndexLockTest {
	private final String index = "t3-" + UUID.randomUUID();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private interface Hosts {
		IndexLock at(String host);
	}

	private static final Hosts JDBC = new Hosts() {
		public IndexLock at(String host) {
			return new JdbcIndexLockAndRecorder(TestDb.HOST, TestDb.PORT, TestDb.NAME, TestDb.USER, TestDb.PASSWORD, host);
		}
	};

	private static final Hosts DISTRIBUTED = new Hosts() {
		public IndexLock at(String host) {
			return new DistributedIndexLock(TestDb.HOST, TestDb.PORT, TestDb.NAME, TestDb.USER, TestDb.PASSWORD, host);
		}
	};

	@After
	public void dropRows() throws Exception {
		TestDb.exec("DELETE FROM sou_index_task_lock WHERE index_id = ?", index);
	}

	private String holder(String key) throws Exception {
		return TestDb.query("SELECT run_at FROM sou_index_task_lock WHERE index_id = ? AND index_key = ? AND locked = '1'", index, key);
	}

	/** Locks on another thread (waiting up to timeout), then reports which host holds the row and unlocks. */
	private Future<String> lockLater(ExecutorService pool, final IndexLock lock, final String key, final long timeout) {
		return pool.submit(() -> {
			if (!lock.lockIndex(index, key, timeout)) {
				return null;
			}
			String held = holder(key);
			lock.unlockIndex(index, key);
			return held;
		});
	}

	/**
	 * A second host waits (the locks poll once a minute) until the first unlocks, or gives up once
	 * its timeout has passed. Both implementations run side by side to share the minute.
	 */
	@Test
	public void secondHostWaitsForUnlockOrTimeout() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(4);
		try {
			Future<?>[] waits = new Future<?>[4];
			IndexLock[] firsts = new IndexLock[2];
			Hosts[] kinds = { JDBC, DISTRIBUTED };
			for (int i = 0; i < 2; i++) {
				String key = "k" + i;
				IndexLock a = kinds[i].at("t3-host-a");
				IndexLock b = kinds[i].at("t3-host-b");
				firsts[i] = a;
				assertTrue(a.lockIndex(index, key, 0));
				assertEquals("t3-host-a", holder(key));
				assertFalse("one try with timeout 0", b.lockIndex(index, key, 0));
				try {
					b.unlockIndex(index, key);
					fail("b does not hold the lock");
				} catch (RuntimeException e) {
					assertEquals("t3-host-a", holder(key));
				}
				assertTrue(a.lockIndex(index, key + "-kept", 0));
				waits[2 * i] = lockLater(pool, b, key, 120000);
				waits[2 * i + 1] = lockLater(pool, b, key + "-kept", 1000);
			}
			Thread.sleep(3000);
			for (int i = 0; i < 2; i++) {
				assertFalse(waits[2 * i].isDone());
				firsts[i].unlockIndex(index, "k" + i);
				assertNull(holder("k" + i));
				firsts[i].unlockIndex(index, "k" + i); // not locked: nothing happens
			}
			for (int i = 0; i < 2; i++) {
				assertEquals("t3-host-b", waits[2 * i].get(100, TimeUnit.SECONDS));
				assertNull("timed out", waits[2 * i + 1].get(100, TimeUnit.SECONDS));
				assertEquals("t3-host-a", holder("k" + i + "-kept"));
			}
		} finally {
			pool.shutdownNow();
		}
	}

	/**
	 * A lock held by another host longer than the limit (7 hours) is taken over, a younger one is
	 * not; a lock under this host's key that no live task of this process holds (left from before a
	 * restart) is taken at once.
	 */
	@Test
	public void staleLocksAreTakenOverFreshOnesAreNot() throws Exception {
		Hosts[] kinds = { JDBC, DISTRIBUTED };
		for (int i = 0; i < 2; i++) {
			String stale = "stale" + i, fresh = "fresh" + i, mine = "mine" + i;
			String insert = "INSERT INTO sou_index_task_lock (index_id, index_key, locked, run_at, task_id, last_lock_time)"
					+ " VALUES (?, ?, '1', ?, 'old-task', now() - INTERVAL ? MINUTE)";
			TestDb.exec(insert, index, stale, "t3-host-x", 8 * 60);
			// 6 h 55 min: held by a clock that drops the time of day, it would look older than 7 hours
			TestDb.exec(insert, index, fresh, "t3-host-x", 6 * 60 + 55);
			TestDb.exec(insert, index, mine, "t3-host-a", 1);

			IndexLock a = kinds[i].at("t3-host-a");
			assertTrue(a.lockIndex(index, stale, 0));
			assertEquals("t3-host-a", holder(stale));
			assertFalse(a.lockIndex(index, fresh, 0));
			assertEquals("t3-host-x", holder(fresh));
			assertTrue(a.lockIndex(index, mine, 0));
			assertFalse("the new holding is live", kinds[i].at("t3-host-c").lockIndex(index, mine, 0));
			a.unlockIndex(index, stale);
			a.unlockIndex(index, mine);
			assertNull(holder(stale));
			assertNull(holder(mine));
		}
	}

	/**
	 * Two hosts read the same stale lock, and the first takes it over (still uncommitted here) before
	 * the second's release runs: the second leaves the new holding alone.
	 */
	@Test
	public void staleLockTakenOverMeanwhileIsKept() throws Exception {
		ExecutorService pool = Executors.newSingleThreadExecutor();
		Hosts[] kinds = { JDBC, DISTRIBUTED };
		try {
			for (int i = 0; i < 2; i++) {
				final String key = "taken" + i;
				final IndexLock b = kinds[i].at("t3-host-b");
				TestDb.exec("INSERT INTO sou_index_task_lock (index_id, index_key, locked, run_at, task_id, last_lock_time)"
						+ " VALUES (?, ?, '1', 't3-host-x', 'old-task', now() - INTERVAL 8 HOUR)", index, key);
				try (Connection first = TestDb.connect()) {
					first.setAutoCommit(false);
					PreparedStatement ps = first.prepareStatement("UPDATE sou_index_task_lock SET run_at = 't3-host-a',"
							+ " task_id = 'new-task', last_lock_time = now() WHERE index_id = ? AND index_key = ?");
					ps.setString(1, index);
					ps.setString(2, key);
					ps.executeUpdate();
					Future<Boolean> second = pool.submit(() -> b.lockIndex(index, key, 0));
					Thread.sleep(1000);
					first.commit();
					assertFalse(second.get(30, TimeUnit.SECONDS));
				}
				assertEquals("t3-host-a", holder(key));
			}
		} finally {
			pool.shutdownNow();
		}
	}

	/** Threads of one host lock the same key over and over: no two hold it at once. */
	@Test
	public void threadsOfOneHostHoldTheLockInTurn() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(4);
		Hosts[] kinds = { JDBC, DISTRIBUTED };
		try {
			for (int i = 0; i < 2; i++) {
				final String key = "turn" + i;
				final IndexLock a = kinds[i].at("t3-host-a");
				final AtomicInteger holders = new AtomicInteger(), most = new AtomicInteger();
				Future<?>[] runs = new Future<?>[4];
				for (int t = 0; t < runs.length; t++) {
					runs[t] = pool.submit(() -> {
						for (int n = 0; n < 40; n++) {
							if (a.lockIndex(index, key, 0)) {
								most.accumulateAndGet(holders.incrementAndGet(), Math::max);
								Thread.sleep(2);
								holders.decrementAndGet();
								a.unlockIndex(index, key);
							}
						}
						return null;
					});
				}
				for (Future<?> run : runs) {
					run.get(100, TimeUnit.SECONDS);
				}
				assertEquals(1, most.get());
			}
		} finally {
			pool.shutdownNow();
		}
	}

	/** A lock file just created, its time not yet written, is held: a waiter does not take it. */
	@Test
	public void fileLockJustCreatedIsHeld() throws Exception {
		File dir = tmp.newFolder();
		assertTrue(new File(dir, "i_k.lock").createNewFile());
		assertFalse(new FileIndexLock(dir.getPath(), 60000).lockIndex("i", "k", 0));
	}

	/** While one waits, the holder releases and another locks anew: the new lock counts from its own time. */
	@Test
	public void fileLockTakenAgainWhileWaitingCountsFromItsTime() throws Exception {
		final File dir = tmp.newFolder();
		File file = new File(dir, "i_k.lock");
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Files.write(file.toPath(), format.format(new Date(System.currentTimeMillis() - 3000)).getBytes("UTF-8"));
		ExecutorService pool = Executors.newSingleThreadExecutor();
		try {
			Future<Boolean> waiter = pool.submit(() -> new FileIndexLock(dir.getPath(), 5000).lockIndex("i", "k", 3500));
			Thread.sleep(200);
			assertTrue(file.delete());
			Files.write(file.toPath(), format.format(new Date()).getBytes("UTF-8"));
			assertFalse(waiter.get(10, TimeUnit.SECONDS));
		} finally {
			pool.shutdownNow();
		}
	}
}
