/*
 * Recreates two tables before each test, then reads the window in two ways. ItemSource pages
 * changed rows by id, splitting names into records, and pages deletes by offset.
 * ItemSinglePageSource reads each set in one query and skips empty names. A last test drives
 * SqlStatement directly: #name bound values, @name text, the optional clauses ${...} and
 * $key{...}, values cleared after each statement, and errors for missing or unknown keys.
 */
package cn.melneria.search.common.data;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.commons.lang.StringUtils;
import org.junit.Before;
import org.junit.Test;

import cn.melneria.search.common.IndexDataSource;
import cn.melneria.search.common.IndexException;
import cn.melneria.search.common.TestDb;
import cn.melneria.search.common.data.reader.DataReader;
import cn.melneria.search.common.data.reader.IdPageDataReader;
import cn.melneria.search.common.data.reader.OffsetPageDataReader;
import cn.melneria.search.common.data.reader.SinglePageDataReader;
import cn.melneria.search.common.data.value.ValueSource;

/**
 * Incremental pulls from a table with an id and a last-update time, over the window [FROM, TO),
 * by data sources written as a library user writes them.
 */
public class DbDataSourceTest {
	private static final Date FROM = new Date(Timestamp.valueOf("2020-03-01 10:00:00").getTime());
	private static final Date TO = new Date(Timestamp.valueOf("2020-03-01 12:00:00").getTime());

	@Before
	public void createTables() throws Exception {
		// Dropping first lets each test start from exactly the rows inserted below.
		TestDb.exec("DROP TABLE IF EXISTS t3_item");
		TestDb.exec("DROP TABLE IF EXISTS t3_item_del");
		TestDb.exec("CREATE TABLE t3_item (id INT PRIMARY KEY, name VARCHAR(50), last_update DATETIME)");
		TestDb.exec("CREATE TABLE t3_item_del (id INT, del_time DATETIME)");
		// Rows 2 and 4 sit on the window's edges, 1 and 8 fall before it, row 3 has two names and
		// row 5 an empty one.
		TestDb.exec("INSERT INTO t3_item VALUES (1, 'a', '2020-03-01 09:59:59'), (2, 'b', '2020-03-01 10:00:00'),"
				+ " (3, 'c,d', '2020-03-01 10:30:00'), (4, 'e', '2020-03-01 12:00:00'), (5, '', '2020-03-01 11:00:00'),"
				+ " (6, 'f', '2020-03-01 11:59:59'), (7, 'g', '2020-03-01 11:15:00'), (8, 'h', '2020-02-28 11:00:00')");
		// Deletes at 10:00, 11:00 and 11:30 fall inside; 09:00 and 12:00 fall outside because the
		// window is half-open.
		TestDb.exec("INSERT INTO t3_item_del VALUES (10, '2020-03-01 09:00:00'), (13, '2020-03-01 11:30:00'),"
				+ " (11, '2020-03-01 10:00:00'), (12, '2020-03-01 11:00:00'), (14, '2020-03-01 12:00:00')");
	}

	/** Changed rows by id pages, one record per comma-separated name; deleted ids by offset pages. */
	static class ItemSource extends ListDbDataSource {
		ItemSource(Date from, Date to, int pageSize) {
			super(from, to, pageSize);
		}

		protected Connection createConnection() throws IndexException {
			return TestDb.open();
		}

		protected DataReader createAppendReader(int pageSize, Connection conn, Date from, Date to) {
			// Keyset paging on id: in the window the ids are 2, 3, 5, 6, 7, so with a page of 2
			// the pages hold 2 and 3, then 5 and 6, then 7. The ${...} clause drops out when from
			// is null.
			return new IdPageDataReader(conn, "SELECT id, name FROM t3_item WHERE last_update < #to ${ AND last_update >= #from }"
					+ " AND id > #lastId ORDER BY id LIMIT #size", 0, "id", "lastId",
					new Param("size", pageSize), new Param("from", from), new Param("to", to));
		}

		protected DataReader createDeleteReader(int pageSize, Connection conn, Date from, Date to) {
			// The page size goes into the SQL text through @size while the offset is bound through
			// #offset.
			return new OffsetPageDataReader(conn, "SELECT id FROM t3_item_del WHERE del_time >= #from AND del_time < #to"
					+ " ORDER BY id LIMIT #offset, @size", "offset", new Param("size", pageSize), new Param("from", from), new Param("to", to));
		}

		protected void extractMultiData(ValueSource vs, Queue<Map<String, Object>> queue) {
			// One record per name: "c,d" gives two records for id 3, and the empty name of row 5
			// gives none.
			for (String name : StringUtils.split(vs.getString("name"), ',')) {
				Map<String, Object> record = new HashMap<String, Object>();
				record.put("id", vs.getInt("id"));
				record.put("name", name);
				queue.add(record);
			}
		}

		protected Object extractDeleteKey(ValueSource vs) {
			return vs.getInt("id");
		}
	}

	/** The same window read in one query each. */
	static class ItemSinglePageSource extends DBPageDataSource {
		ItemSinglePageSource(Date from, Date to) {
			// A page size of 0 goes unused, since neither reader here takes pageSize.
			super(from, to, 0);
		}

		protected Connection createConnection() throws IndexException {
			return TestDb.open();
		}

		private DataReader reader(Connection conn, String sql, final Date from, final Date to) {
			return new SinglePageDataReader(conn, sql) {
				// Both readers bind the same two window bounds, as neither query has any other
				// parameter.
				protected void setParameters(SqlStatement stat) {
					stat.setParameter("from", from);
					stat.setParameter("to", to);
				}
			};
		}

		protected DataReader createAppendReader(int pageSize, Connection conn, Date from, Date to) {
			return reader(conn, "SELECT id, name FROM t3_item WHERE last_update >= #from AND last_update < #to ORDER BY id", from, to);
		}

		protected DataReader createDeleteReader(int pageSize, Connection conn, Date from, Date to) {
			return reader(conn, "SELECT id FROM t3_item_del WHERE del_time >= #from AND del_time < #to ORDER BY id", from, to);
		}

		protected boolean extractAppendData(ValueSource vs, Map<String, Object> record) {
			// Returning false drops the row, so row 5 is absent from this source's adds.
			if (vs.getString("name").isEmpty()) {
				return false;
			}
			record.put("id", vs.getInt("id"));
			record.put("name", vs.getString("name"));
			return true;
		}

		protected Object extractDeleteKey(ValueSource vs) {
			return vs.getInt("id");
		}
	}

	private static List<String> adds(IndexDataSource source) throws Exception {
		List<String> found = new ArrayList<String>();
		Map<String, Object> record;
		while ((record = source.nextAddData()) != null) {
			found.add(record.get("id") + ":" + record.get("name"));
		}
		return found;
	}

	private static List<Object> deletes(IndexDataSource source) throws Exception {
		List<Object> found = new ArrayList<Object>();
		Object key;
		while ((key = source.nextDeleteKey()) != null) {
			found.add(key);
		}
		return found;
	}

	@Test
	public void pullsChangedRowsAndDeleteKeysOfTheWindow() throws Exception {
		ItemSource paged = new ItemSource(FROM, TO, 2);
		paged.open();
		// Row 2 is included at exactly FROM, row 4 excluded at exactly TO, and row 3 split in two.
		assertEquals(Arrays.asList("2:b", "3:c", "3:d", "6:f", "7:g"), adds(paged));
		assertEquals(Arrays.<Object>asList(11, 12, 13), deletes(paged));
		paged.close();
		// A closed source refuses to read rather than returning null.
		try {
			paged.nextAddData();
			fail("closed");
		} catch (IllegalStateException e) {
		}

		ItemSinglePageSource single = new ItemSinglePageSource(FROM, TO);
		single.open();
		// Without splitting, row 3 keeps its whole name.
		assertEquals(Arrays.asList("2:b", "3:c,d", "6:f", "7:g"), adds(single));
		assertEquals(Arrays.<Object>asList(11, 12, 13), deletes(single));
		single.close();

		// no start: every row before TO, over pages that end full, and no deletes
		ItemSource full = new ItemSource(null, TO, 2);
		full.open();
		// Rows 1 and 8 now appear, and row 4 is still cut off by TO.
		assertEquals(Arrays.asList("1:a", "2:b", "3:c", "3:d", "6:f", "7:g", "8:h"), adds(full));
		assertNull(full.nextDeleteKey());
		full.close();
	}

	/**
	 * Reads the first column of each row and closes the ResultSet, while the statement stays open
	 * for reuse.
	 */
	private static List<Integer> ids(SqlStatement stat) throws Exception {
		List<Integer> ids = new ArrayList<Integer>();
		ResultSet rs = stat.executeQuery();
		while (rs.next()) {
			ids.add(rs.getInt(1));
		}
		rs.close();
		return ids;
	}

	@Test
	public void sqlStatementParametersAndOptionalClauses() throws Exception {
		try (Connection conn = TestDb.connect()) {
			// @table takes a table name, which cannot be a bound value, so it must go into the
			// text.
			SqlStatement stat = new SqlStatement("SELECT id FROM @table WHERE last_update >= #from ${ AND last_update < #to }"
					+ " $skipping{ AND id <> #skip } ORDER BY id", conn);
			// java.util.Date values keep their time of day
			stat.setParameter("table", "t3_item");
			stat.setParameter("from", FROM);
			stat.setParameter("to", TO);
			stat.setParameter("skip", 3);
			// "skipping" was never set, so its clause was dropped and id 3 stays even though skip
			// was given.
			assertEquals(Arrays.asList(2, 3, 5, 6, 7), ids(stat));

			// values are cleared after each statement; an absent key drops its clause
			stat.setParameter("table", "t3_item");
			stat.setParameter("from", FROM);
			stat.setParameter("skipping", true);
			stat.setParameter("skip", 3);
			// Without to, rows from FROM onwards count, row 4 included; setting skipping keeps its
			// clause and removes id 3.
			assertEquals(Arrays.asList(2, 4, 5, 6, 7), ids(stat));

			stat.setParameter("table", "t3_item");
			try {
				stat.getStatement();
				// #from lies outside any optional clause, so leaving it unset fails when the
				// statement is built.
				fail("#from is not optional");
			} catch (IllegalArgumentException e) {
			}
			try {
				stat.setParameter("nokey", 1);
				// Unknown keys fail as soon as they are set, not when the statement is built.
				fail("not in the SQL");
			} catch (IllegalArgumentException e) {
			}
			stat.close();
		}
	}
}
