/*
 * Runs the same two-batch BatchSource through MultiDataSource, ConcurrencyDataSource and
 * ExeServDataSource. For each, it checks that the keys and records arrive in the order drain reads
 * them, and that the wrapped sources are opened and closed once. Further tests cover a
 * ConcurrencyDataSource with a one-item buffer, errors thrown by the wrapped source, and an
 * interrupt during a hand-over.
 */
package cn.melneria.search.common;

import static org.junit.Assert.*;

import cn.melneria.search.common.concurrency.ConcurrencyDataSource;
import cn.melneria.search.common.concurrency.ExeServDataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;

public class DataSourceTest {

	@SuppressWarnings("unchecked")
	static BatchSource twoBatches(String p) {
		List<List<String>[]> batches = new ArrayList<List<String>[]>();
		batches.add(new List[] { Arrays.asList(p + "a1", p + "a2"), Arrays.asList(p + "d1") });
		batches.add(new List[] { Arrays.asList(p + "a3"), Arrays.asList(p + "d2") });
		return new BatchSource(batches);
	}

	/** Reads a source the way BaseFixedFreqIndexRunner does: deletes, adds, then fetchAgain. */
	static List<String> drain(IndexDataSource ids) throws Exception {
		List<String> got = new ArrayList<String>();
		ids.open();
		do {
			Object key;
			// Within each batch all delete keys are read before any add, and a false fetchAgain
			// ends the loop.
			while ((key = ids.nextDeleteKey()) != null)
				got.add("-" + key);
			Map<String, Object> add;
			while ((add = ids.nextAddData()) != null)
				got.add("+" + add.get("id"));
		} while (ids.fetchAgain());
		ids.close();
		return got;
	}

	@Test
	public void everySourceYieldsBothBatches() throws Exception {
		BatchSource x = twoBatches("x");
		BatchSource y = twoBatches("y");
		// MultiDataSource yields all of x, both batches, before any of y.
		assertEquals(Arrays.asList("-xd1", "+xa1", "+xa2", "-xd2", "+xa3", "-yd1", "+ya1", "+ya2", "-yd2", "+ya3"),
				drain(new MultiDataSource(Arrays.<IndexDataSource> asList(x, y))));
		assertEquals(1, x.opened);
		assertEquals(1, y.closed);

		List<String> expected = Arrays.asList("-d1", "+a1", "+a2", "-d2", "+a3");
		BatchSource s = twoBatches("");
		// The concurrent wrapper must give the same sequence as a direct read, and close its
		// source once.
		assertEquals(expected, drain(new ConcurrencyDataSource(s)));
		assertEquals(1, s.closed);

		ExecutorService service = Executors.newSingleThreadExecutor();
		try {
			assertEquals(expected, drain(new ExeServDataSource(twoBatches(""), service)));
		} finally {
			// shutdownNow in finally keeps the executor thread from outliving the test even when
			// the assertion fails.
			service.shutdownNow();
		}
	}

	@Test(timeout = 20000)
	public void concurrencySourceEndsWhenABatchFillsItsBuffer() throws Exception {
		// A buffer of 1 is smaller than the first batch's two adds; the timeout fails the test
		// instead of letting a stalled hand-over hang it.
		assertEquals(Arrays.asList("-d1", "+a1", "+a2", "-d2", "+a3"), drain(new ConcurrencyDataSource(twoBatches(""), 1)));
	}

	@Test
	public void concurrencySourceHandsOnTheSourceError() throws Exception {
		IndexDataSource failing = new ConcurrencyDataSource(new BatchSource(twoBatches("").batches) {
			public Map<String, Object> nextAddData() throws IndexException {
				throw new IndexException("broken");
			}
		});
		// Deletes still come through before the failing add, and null ends them.
		assertEquals("-d1", "-" + failing.nextDeleteKey());
		assertNull(failing.nextDeleteKey());
		try {
			failing.nextAddData();
			fail("source error");
		} catch (IndexException e) {
			// The source's IndexException arrives as the cause of the one thrown by the wrapper.
			assertEquals("broken", e.getCause().getMessage());
		}
		failing.close();
	}

	@Test(timeout = 20000)
	public void concurrencySourceHandsOnARuntimeError() throws Exception {
		BatchSource broken = new BatchSource(twoBatches("").batches) {
			public Map<String, Object> nextAddData() {
				throw new IllegalStateException();
			}
		};
		try {
			drain(new ConcurrencyDataSource(broken));
			fail("source error");
		} catch (IndexException e) {
			// A RuntimeException from the source is likewise wrapped in IndexException, so drain
			// sees a checked failure.
			assertTrue(e.getCause() instanceof IllegalStateException);
		}
	}

	@SuppressWarnings("unchecked")
	@Test(timeout = 20000)
	public void concurrencySourceKeepsTheInterruptOfAHandOver() throws Exception {
		List<List<String>[]> batches = new ArrayList<List<String>[]>();
		// Three deletes and a buffer of 1 keep the producer waiting on a hand-over when the test
		// thread is interrupted.
		batches.add(new List[] { Arrays.asList("a1"), Arrays.asList("d1", "d2", "d3") });
		IndexDataSource source = new ConcurrencyDataSource(new BatchSource(batches), 1);
		assertEquals("d1", source.nextDeleteKey());
		// With the interrupt flag set, the next blocking hand-over throws InterruptedException
		// instead of waiting.
		Thread.currentThread().interrupt();
		try {
			source.nextAddData();
			fail("interrupted");
		} catch (InterruptedException e) {
		}
		source.close();
	}
}
