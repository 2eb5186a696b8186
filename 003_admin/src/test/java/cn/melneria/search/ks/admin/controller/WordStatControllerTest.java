/*
 * Drives the wordStat stat, hotest and fastest screens through MockMvc and checks their results
 * against documents the tests write into the search-log Solr core. startFrame starts
 * SearchInitServlet and opens a client on the core named by logIndexName. add writes a document
 * and records its key in ids so removeWords can delete it after the test. call commits before each
 * request so the screens see the new documents. values keeps only the words of the test's own app,
 * so other documents on the core do not disturb the comparison of order.
 */
package cn.melneria.search.ks.admin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import cn.melneria.search.common.util.Config;
import cn.melneria.search.common.web.SearchInitServlet;
import cn.melneria.search.ks.admin.entity.SearchWord;
import cn.melneria.search.ks.admin.util.Pager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.common.SolrInputDocument;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The search-word statistics screens through the app's own Spring config, on the search-log core of
 * the Solr at solr.url, set up by SearchInitServlet as web.xml starts it. Each test adds its own
 * documents (dated from today, as the controller computes its ranges) and removes them.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration("file:src/main/webapp/WEB-INF/admin-servlet.xml")
public class WordStatControllerTest {
	/**
	 * Kept so stopFrame can destroy the same servlet that startFrame initialised.
	 */
	private static SearchInitServlet init;
	private static HttpSolrServer solr;
	@Autowired
	private WebApplicationContext wac;
	/**
	 * Keys of the documents added in the current test, in the app_word form used as the document
	 * key.
	 */
	private final List<String> ids = new ArrayList<String>();

	@BeforeClass
	public static void startFrame() throws Exception {
		// a system property wins over config.properties
		System.setProperty("solrServerUrl", System.getProperty("solr.url", "http://localhost:8983/solr"));
		init = new SearchInitServlet();
		init.init(new MockServletConfig());
		// The core URL is the server URL from the system property plus the core name that the
		// default config requires.
		solr = new HttpSolrServer(System.getProperty("solrServerUrl") + "/" + Config.getDefaultConfig().require("logIndexName"));
	}

	@AfterClass
	public static void stopFrame() {
		init.destroy();
		solr.shutdown();
		System.clearProperty("solrServerUrl");
	}

	@After
	public void removeWords() throws Exception {
		// Skips the delete and commit when a test added nothing, such as a failing first request.
		if (!ids.isEmpty()) {
			solr.deleteById(ids);
			solr.commit();
		}
	}

	/** Today plus days, at hour UTC, in the controller's terms (a local yyyy-MM-dd as a UTC day). */
	private static Date day(int days, int hour) throws Exception {
		// The local date of today plus days is formatted as text and then parsed as that date at
		// the given hour UTC. So day(-1, 12) is yesterday's local date at 12:00 UTC.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		return utc.parse(new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()) + " " + hour);
	}

	/** counts: lastResultRet, yesterday, week, month, year, total; year, month and week are today's. */
	private void add(String app, String word, Date updateDate, int... counts) throws Exception {
		Calendar now = Calendar.getInstance();
		SolrInputDocument d = new SolrInputDocument();
		d.addField("keyword", app + "_" + word);
		d.addField("app", app);
		d.addField("key4Search", word);
		d.addField("updateDate", updateDate);
		// counts must hold at least six values, one per field in this order. Fewer values make the
		// loop throw.
		String[] fields = { "lastResultRet", "yesterdaySearchNum", "weekSearchNum", "monthSearchNum", "yearSearchNum", "totalNum" };
		for (int i = 0; i < fields.length; i++) {
			d.addField(fields[i], counts[i]);
		}
		// Calendar.MONTH counts from 0, and the document stores that raw value.
		d.addField("year", now.get(Calendar.YEAR));
		d.addField("month", now.get(Calendar.MONTH));
		d.addField("week", now.get(Calendar.WEEK_OF_YEAR));
		solr.add(d);
		ids.add(app + "_" + word);
	}

	private MvcResult call(MockHttpServletRequestBuilder rb) throws Exception {
		// The commit makes the documents added since the last request visible before the
		// controller queries.
		solr.commit();
		return MockMvcBuilders.webAppContextSetup(wac).build().perform(rb).andReturn();
	}

	private static List<SearchWord> words(MvcResult r) {
		return ((Pager<SearchWord>) r.getRequest().getAttribute("pager")).getResultList();
	}

	/** The values of the words of app, in their order. */
	private static List<String> values(List<SearchWord> words, String app) {
		List<String> values = new ArrayList<String>();
		for (SearchWord w : words) {
			// The loop filters by app because the core may hold words of other apps among the
			// results.
			if (app.equals(w.getApp()))
				values.add(w.getValue());
		}
		return values;
	}

	private static Comparable<?> field(SearchWord w, String sortField) {
		// Maps a sort field to the getter the controller sorts by. Both yesterdaySearchNum and any
		// unknown field fall to the yesterday count.
		switch (sortField) {
		case "totalNum": return w.getTotalCount();
		case "yearSearchNum": return w.getYearCount();
		case "monthSearchNum": return w.getMonthCount();
		case "weekSearchNum": return w.getWeekCount();
		case "updateDate": return w.getUpdateTime();
		default: return w.getYesterdayCount();
		}
	}

	@Test
	public void stat() throws Exception {
		// Without requestFirstTime=false the screen only shows the form: there is no pager, just
		// the base URL for paging.
		MvcResult r = call(get("/admin/wordStat/stat.do"));
		assertEquals("wordStat/stat", r.getModelAndView().getViewName());
		assertNull(r.getRequest().getAttribute("pager"));
		assertTrue((String) r.getRequest().getAttribute("pageBaseUrl"),
				((String) r.getRequest().getAttribute("pageBaseUrl")).startsWith("http://localhost/admin/wordStat/stat.do?channel="));

		// Sum counts are totalNum 1000, 2000, 3000 and 500. Only blue phone is dated yesterday,
		// and old phone is dated 400 days back. The wssort values are chosen so each sort field
		// puts s1 to s3 in a different strict order.
		add("wstest", "red phone", day(0, 12), 5, 3, 30, 300, 900, 1000);
		add("wstest", "blue phone", day(-1, 12), 0, 7, 10, 500, 800, 2000);
		add("wstest", "green pad", day(0, 13), 0, 5, 20, 100, 700, 3000);
		add("wstest", "old phone", day(-400, 12), 2, 1, 40, 200, 600, 500);
		add("wssort", "s1", day(0, 10), 1, 1, 2, 3, 1, 2);
		add("wssort", "s2", day(0, 11), 1, 2, 3, 1, 3, 1);
		add("wssort", "s3", day(0, 12), 1, 3, 1, 2, 2, 3);
		String[] timeRanges = { "yesterday_num", "week_num", "month_num", "year_num", "all" };
		for (String timeRange : timeRanges) {
			List<String> v = values(words(call(stat("wstest", timeRange, "totalNum"))), "wstest");
			// Only the word updated yesterday is in the yesterday range. The "all" range has all
			// four, by totalNum descending: 3000, 2000, 1000, 500. For the week, month and year
			// ranges only membership is checked, because whether yesterday falls inside them
			// depends on the date.
			if (timeRange.equals("yesterday_num")) {
				assertEquals(Arrays.asList("blue phone"), v);
			} else if (timeRange.equals("all")) {
				assertEquals(Arrays.asList("green pad", "blue phone", "red phone", "old phone"), v);
			} else {
				assertTrue(timeRange + v, v.contains("red phone") && v.contains("green pad") && !v.contains("old phone"));
			}
		}

		// partialWords drops green pad and wraps each match in a red em tag. The tag is stripped
		// before the order is compared.
		r = call(stat("wstest", "all", "totalNum").param("partialWords", "phone"));
		assertEquals(Arrays.asList("blue phone", "red phone", "old phone").toString(),
				values(words(r), "wstest").toString().replace("<em style=\"color:red\">phone</em>", "phone"));
		assertTrue(words(r).get(0).getValue().contains("<em style=\"color:red\">phone</em>"));
		// onlyNoResult keeps the words whose last search returned 0 results: green pad and blue
		// phone. Red phone (5) and old phone (2) are left out.
		assertEquals(Arrays.asList("green pad", "blue phone"), values(words(call(stat("wstest", "all", "totalNum").param("onlyNoResult", "true"))), "wstest"));

		// Four words at three per page leave the fourth, old phone, alone on page 2. The total is
		// 4, and ceil(4 / 3) gives 2 pages.
		r = call(stat("wstest", "all", "totalNum").param("pageNo", "2").param("pageSize", "3"));
		assertEquals(Arrays.asList("old phone"), values(words(r), "wstest"));
		Pager<?> pager = (Pager<?>) r.getRequest().getAttribute("pager");
		assertEquals(4, pager.getTotal());
		assertEquals(2, pager.getPageCount());

		String[] sortFields = { "totalNum", "yearSearchNum", "monthSearchNum", "weekSearchNum", "yesterdaySearchNum", "updateDate", "unknown" };
		for (String sortField : sortFields) {
			for (String ascOrDesc : new String[] { "asc", "desc" }) {
				r = call(stat("wssort", "all", sortField).param("ascOrDesc", ascOrDesc));
				// The controller's order is checked against the same values sorted in the JDK, and
				// reversed for desc. All three words must come back.
				List<Comparable> got = new ArrayList<Comparable>();
				for (SearchWord w : words(r)) {
					got.add(field(w, sortField));
				}
				List<Comparable> sorted = new ArrayList<Comparable>(got);
				Collections.sort(sorted);
				if (ascOrDesc.equals("desc"))
					Collections.reverse(sorted);
				assertEquals(sortField + " " + ascOrDesc, 3, got.size());
				assertEquals(sortField + " " + ascOrDesc, sorted, got);
			}
			// r here is the desc request. The sortField echoed to the view falls back to
			// yesterdaySearchNum for an unknown field.
			assertEquals(sortField.equals("unknown") ? "yesterdaySearchNum" : sortField, r.getRequest().getAttribute("sortField"));
		}
	}

	/** A search of stat.do, by sortField, descending unless ascOrDesc is given. */
	private static MockHttpServletRequestBuilder stat(String channel, String timeRange, String sortField) {
		return get("/admin/wordStat/stat.do").param("requestFirstTime", "false").param("channel", channel)
				.param("timeRange", timeRange).param("sortField", sortField);
	}

	@Test
	public void hotest() throws Exception {
		// Counts are lastResultRet, yesterday, week, month, year and total. By week, h1 (500)
		// leads h2 (300). By month, h3 (1000) leads h1 (900). h4 has the top week figure but is
		// dated 400 days back.
		add("wshot", "h1", day(0, 12), 3, 1, 500, 900, 1, 1);
		add("wshot", "h2", day(0, 12), 0, 1, 300, 40, 1, 1);
		add("wshot", "h3", day(0, 12), 0, 1, 10, 1000, 1, 1);
		add("wshot", "h4", day(-400, 12), 0, 1, 800, 800, 1, 1);
		// Each case is the type followed by the two wshot words expected, in order.
		String[][] cases = { { "week", "h1", "h2" }, { "month", "h3", "h1" }, { "lastSearchNoResult", "h2", "h3" } };
		for (String[] c : cases) {
			MvcResult r = call(get("/admin/wordStat/hotest.do").param("type", c[0]));
			assertEquals("wordStat/hotest", r.getModelAndView().getViewName());
			assertEquals(c[0], Arrays.asList(c[1], c[2]), values(words(r), "wshot"));
			// The total is only a lower bound, since other apps' words on the core may count.
			assertTrue(c[0], ((Pager<?>) r.getRequest().getAttribute("pager")).getTotal() >= 2);
		}
	}

	@Test
	public void fastest() throws Exception {
		// no word of 50 searches this week, then none this month: no result
		for (int[] weekMonth : new int[][] { { 10, 600 }, { 600, 10 } }) {
			// The same keyword is written both times, so the second add replaces f1 rather than
			// adding a second document. Neither result nor map is set.
			add("wsfast", "f1", day(0, 12), 1, 1, weekMonth[0], weekMonth[1], 1, 1);
			MvcResult r = call(get("/admin/wordStat/fastest.do"));
			assertEquals("wordStat/risingFastest", r.getModelAndView().getViewName());
			assertNull(r.getRequest().getAttribute("result"));
			assertNull(r.getRequest().getAttribute("map"));
		}
		// week ranks f1 1, f2 2, f3 3, f4 4; month ranks f3 1, f4 2, f1 3, f2 none (50): f3 and f4 both rise by 2
		add("wsfast", "f1", day(0, 12), 1, 1, 1000000, 600000, 1, 1);
		add("wsfast", "f2", day(0, 12), 1, 1, 900000, 10, 1, 1);
		add("wsfast", "f3", day(0, 12), 1, 1, 800000, 700000, 1, 1);
		add("wsfast", "f4", day(0, 12), 1, 1, 700000, 650000, 1, 1);
		MvcResult r = call(get("/admin/wordStat/fastest.do"));
		assertEquals(Arrays.asList("f2", "f1", "f3", "f4"), values((List<SearchWord>) r.getRequest().getAttribute("result"), "wsfast"));
		List<Integer> keys = new ArrayList<Integer>();
		for (Map.Entry<Integer, SearchWord> e : (List<Map.Entry<Integer, SearchWord>>) r.getRequest().getAttribute("map"))
			keys.add(e.getKey());
		// Each key is the week rank minus the month rank: f2 2-50 = -48, f1 1-3 = -2, f3 3-1 = 2,
		// f4 4-2 = 2. The words come back in ascending order of key.
		assertEquals("[-48, -2, 2, 2]", keys.toString());
	}
}
