/*
 * Tests BaseIndexRunner through a RecordingWriter that parses every written JSON chunk back. It
 * checks four behaviours. Each add, update or delete call reaches the writer as one map keyed by
 * operation. Empty input is rejected before anything is written. A listener's before-hooks can
 * veto a write, and its after-hooks follow the allowed ones. An oversized map is split into
 * several chunks without losing any key.
 */
package cn.melneria.search.common;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class BaseIndexRunnerTest {

	/**
	 * Builds a one-key record whose id identifies it in the parsed output.
	 */
	private static Map<String, Object> doc(String id) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("id", id);
		return m;
	}

	@Test
	public void eachCallReachesTheWriterAsOneMap() {
		RecordingWriter writer = new RecordingWriter();
		BaseIndexRunner runner = new BaseIndexRunner("goods", writer);
		runner.addData(doc("1"), doc("2"));
		runner.updateData(doc("3"));
		runner.deleteData("4", "5");
		runner.deleteDataByQuery("type:a", "type:b");
		runner.deleteByQuery("type:c");
		runner.updateData(Arrays.asList(doc("6")), null, Arrays.asList("7"));

		List<JSONObject> w = writer.written;
		assertEquals(6, w.size());
		assertEquals("[{\"id\":\"1\"},{\"id\":\"2\"}]", w.get(0).getJSONArray("add").toJSONString());
		assertEquals("[{\"id\":\"3\"}]", w.get(1).getJSONArray("update").toJSONString());
		assertEquals(Arrays.asList("4", "5"), w.get(2).getJSONArray("delete"));
		assertEquals(Arrays.asList("type:a", "type:b"), w.get(3).getJSONArray("deleteByQuery"));
		// deleteByQuery writes an object with a query under "delete", while deleteDataByQuery
		// writes an array under "deleteByQuery".
		assertEquals("type:c", w.get(4).getJSONObject("delete").getString("query"));
		// Only two keys: the null middle argument of the mixed updateData adds nothing to the map.
		assertEquals(2, w.get(5).size());
		assertEquals(Arrays.asList("7"), w.get(5).getJSONArray("delete"));

		try {
			runner.addData(new ArrayList<Map<String, Object>>());
			fail("empty add");
		} catch (IllegalArgumentException e) {
		}
		try {
			runner.deleteByQuery(" ");
			fail("blank query");
		} catch (IllegalArgumentException e) {
		}
		// Both rejected calls threw before writing, so the count is still six.
		assertEquals(6, w.size());
	}

	@Test
	public void listenerVetoesAndFollowsWrites() {
		RecordingWriter writer = new RecordingWriter();
		BaseIndexRunner runner = new BaseIndexRunner("goods", writer);
		final List<String> events = new ArrayList<String>();
		// A one-element array lets the anonymous listener read a flag the test changes later.
		final boolean[] allow = { false };
		runner.addIndexListener(new IndexListenerAdaptor() {
			public boolean beforeAdd(IndexRunner r, IndexWriter w, Collection<Map<String, Object>> datas) {
				events.add("beforeAdd" + datas.size());
				return allow[0];
			}

			public boolean beforeDelete(IndexRunner r, IndexWriter w, Collection<String> keys, String query) {
				events.add("beforeDelete" + keys + query);
				return allow[0];
			}

			public boolean beforeDeleteByQuery(IndexRunner r, IndexWriter w, Collection<String> querys) {
				events.add("beforeDeleteByQuery" + querys);
				return allow[0];
			}

			public void afterAdd(IndexRunner r, IndexWriter w, Collection<Map<String, Object>> datas) {
				events.add("afterAdd" + datas.size());
			}

			public void afterDelete(IndexRunner r, IndexWriter w, Collection<String> keys, String query) {
				events.add("afterDelete" + keys + query);
			}

			public void afterDeleteByQuery(IndexRunner r, IndexWriter w, Collection<String> querys) {
				events.add("afterDeleteByQuery" + querys);
			}
		});
		runner.addData(doc("1"));
		runner.deleteData("2");
		runner.deleteDataByQuery("q");
		runner.deleteByQuery("q2");
		assertEquals(0, writer.written.size());
		// While vetoed, no after-hook runs. deleteData calls beforeDelete with the keys and a null
		// query, and deleteByQuery calls the same hook with null keys and the query.
		assertEquals(Arrays.asList("beforeAdd1", "beforeDelete[2]null", "beforeDeleteByQuery[q]", "beforeDeletenullq2"), events);

		events.clear();
		allow[0] = true;
		runner.addData(doc("1"));
		runner.deleteData("2");
		runner.deleteDataByQuery("q");
		runner.deleteByQuery("q2");
		assertEquals(4, writer.written.size());
		// Each allowed call runs its before-hook and then its after-hook, with the same arguments.
		assertEquals(Arrays.asList("beforeAdd1", "afterAdd1", "beforeDelete[2]null", "afterDelete[2]null",
				"beforeDeleteByQuery[q]", "afterDeleteByQuery[q]", "beforeDeletenullq2", "afterDeletenullq2"), events);
	}

	@Test
	public void oversizedMapIsSplitKeepingEveryKey() {
		RecordingWriter writer = new RecordingWriter();
		// Each query holds over three million characters, making the map too big for a single
		// chunk.
		char[] big = new char[3 * 1024 * 1024];
		Arrays.fill(big, 'x');
		String q = new String(big);
		// updateDataToMap builds the map without writing it, so writeTo can be called directly on
		// it.
		Map<String, Object> map = BaseIndexRunner.updateDataToMap(null, null, Collections.singletonList("9"),
				Arrays.asList("a:" + q, "b:" + q));
		writer.writeTo("goods", map);
		// The split keeps order: each query in a chunk of its own, then the delete key in a third
		// chunk.
		assertEquals(3, writer.written.size());
		assertEquals("a:" + q, writer.written.get(0).getJSONArray("deleteByQuery").getString(0));
		assertEquals("b:" + q, writer.written.get(1).getJSONArray("deleteByQuery").getString(0));
		assertEquals(Arrays.asList("9"), writer.written.get(2).getJSONArray("delete"));
	}
}
