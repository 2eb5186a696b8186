/*
 * Tests how search-log records are read and counted. SearchLogHelper.read parses one tab-separated
 * record per call from a stream. getGroupCounter folds records from LogIO, which reads files named
 * SearchLog.<day> in a folder, into counts per app and keyword. The read test feeds a mix of valid
 * and invalid lines. The grouping test writes two days of files and counts them with and without a
 * day filter. A last test checks Cn2Spell spelling.
 */
package cn.melneria.search.common.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.melneria.search.common.util.Cn2Spell;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SearchLogHelperTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes one day's log file into the temporary folder, in UTF-8, with lines joined by newlines
	 * and a trailing newline.
	 */
	private void write(String day, String... lines) throws Exception {
		Files.write(new File(tmp.getRoot(), "SearchLog." + day).toPath(),
				(String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void readsRecordsAndSkipsOtherLines() throws Exception {
		// The fields are time, app, result count and keyword, and the keyword keeps any further
		// tab. The trailing \r is expected to be dropped. An empty line, a line with no tabs and a
		// line with a non-numeric count are all skipped. The last line counts even though no
		// newline ends it.
		InputStream in = new ByteArrayInputStream(("2026-01-02 10:20:30\tbbs\t12\t中国\tmobile\r\n"
				+ "\n" + "no record\n" + "2026-01-02 10:20:31\tbbs\tx\tbad count\n"
				+ "2026-01-02 11:00:00\tnews\t0\tlast").getBytes(StandardCharsets.UTF_8));
		SearchLog log = SearchLogHelper.read(in);
		assertEquals("bbs", log.getApp());
		assertEquals("中国\tmobile", log.getKey());
		assertEquals(12, log.getRetCount());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-01-02 10:20:30"), log.getSearchTime());
		assertEquals("last", SearchLogHelper.read(in).getKey());
		// Once the stream is used up, read returns null rather than throwing.
		assertNull(SearchLogHelper.read(in));
	}

	@Test
	public void groupsOneDayPerAppAndKeywordKeepingTheNewestRecord() throws Exception {
		// On the first day bbs/phone appears three times with counts 5, 7 and 6, and the newest of
		// these, at noon, carries 7. bbs/camera appears twice and news/phone once, which gives the
		// map three entries.
		write("2026-01-02", "2026-01-02 10:00:00\tbbs\t5\tphone", "2026-01-02 12:00:00\tbbs\t7\tphone",
				"2026-01-02 11:00:00\tbbs\t6\tphone", "2026-01-02 09:00:00\tnews\t1\tphone",
				"2026-01-02 09:30:00\tbbs\t3\tcamera", "2026-01-02 09:40:00\tbbs\t3\tcamera");
		write("2026-01-03", "2026-01-03 10:00:00\tbbs\t9\tphone");
		LogIO io = new LogIO(tmp.getRoot().getPath());
		Map<SearchLog, Integer> counts = new HashMap<SearchLog, Integer>();
		// getTop(2) orders by count: bbs_phone with 3, then bbs_camera with 2. news_phone, with 1,
		// falls off.
		List<GroupCounter.Item> items = SearchLogHelper.getGroupCounter(Arrays.<SearchLogReader>asList(io), counts,
				new SimpleDateFormat("yyyy-MM-dd").parse("2026-01-02")).getTop(2);
		assertEquals(2, items.size());
		assertEquals("bbs_phone", items.get(0).getKey().toString());
		assertEquals(3, items.get(0).getCount());
		assertEquals(7, items.get(0).getKey().getRetCount());
		assertEquals("bbs_camera", items.get(1).getKey().toString());
		assertEquals(2, items.get(1).getCount());
		assertEquals(3, counts.size());

		// without a date every file counts
		counts.clear();
		// Across both files bbs/phone counts 3 + 1 = 4, and retCount 9 comes from the later day's
		// record.
		items = SearchLogHelper.getGroupCounter(Arrays.<SearchLogReader>asList(io), counts).getTop(1);
		assertEquals(4, items.get(0).getCount());
		assertEquals(9, items.get(0).getKey().getRetCount());
		// a day without a file has no records
		assertNull(io.getIterator(new SimpleDateFormat("yyyy-MM-dd").parse("2026-01-04")).readNext());
		io.close();
	}

	@Test
	public void spellsChineseAndKeepsOtherCharacters() {
		assertEquals("zhongguo", Cn2Spell.getFullSpell("中国"));
		assertEquals("zg", Cn2Spell.getFirstAlphaOfSpell("中国"));
		assertEquals("lv 3c", Cn2Spell.getFullSpell("绿 3c"));
		assertEquals("ipad sj", Cn2Spell.getFirstAlphaOfSpell("ipad 手机"));
	}
}
