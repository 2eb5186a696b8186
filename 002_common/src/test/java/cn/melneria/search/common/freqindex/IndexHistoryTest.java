/*
 * Checks JdbcIndexLockAndRecorder against the test database. It records end times of runs per
 * index and type, and reads back the newest one. It clears that newest record, then records again.
 * Each test instance uses its own index id, and its rows are deleted afterwards.
 */
package cn.melneria.search.common.freqindex;

import static org.junit.Assert.*;

import java.sql.Timestamp;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;

import cn.melneria.search.common.TestDb;

/** The end times of index runs kept in MariaDB by JdbcIndexLockAndRecorder. */
public class IndexHistoryTest {
	private final String index = "t3-" + UUID.randomUUID();

	@After
	public void dropRows() throws Exception {
		TestDb.exec("DELETE FROM sou_index_task_history WHERE index_id = ?", index);
	}

	@Test
	public void recordGetLastIndexTimeAndClear() throws Exception {
		JdbcIndexLockAndRecorder recorder = new JdbcIndexLockAndRecorder(TestDb.URL, TestDb.USER, TestDb.PASSWORD);
		Timestamp t1 = Timestamp.valueOf("2020-03-01 10:00:00");
		Timestamp t2 = Timestamp.valueOf("2020-03-01 11:30:15");
		Timestamp t3 = Timestamp.valueOf("2020-03-02 08:00:01");
		// With nothing recorded yet, the last index time is null.
		assertNull(recorder.getLastIndexTime(index, "inc"));

		recorder.record(index, "inc", t2, null);
		recorder.record(index, "inc", t1, null);
		recorder.record(index, "full", t3, null);
		assertEquals("the newest end time, not the last written", t2.getTime(), recorder.getLastIndexTime(index, "inc").getTime());
		// The types are kept apart: the full run at t3 does not change the inc result.
		assertEquals(t3.getTime(), recorder.getLastIndexTime(index, "full").getTime());

		recorder.clearRecord(index, "inc");
		assertNull("the newest record is cleared, older ones do not count", recorder.getLastIndexTime(index, "inc"));
		assertEquals(t3.getTime(), recorder.getLastIndexTime(index, "full").getTime());

		recorder.record(index, "inc", t3, null);
		// Recording after a clear counts again, since t3 is newer than the remaining inc rows.
		assertEquals(t3.getTime(), recorder.getLastIndexTime(index, "inc").getTime());
	}
}
