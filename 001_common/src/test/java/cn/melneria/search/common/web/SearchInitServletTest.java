/*
 * Indexes three search-log documents under an app name unique to this run before the test and
 * deletes them after it, so runs against a shared core do not see each other's data. The servlet
 * is initialised twice. The first time it uses the default config with solrServerUrl overridden by
 * a system property. The second time it uses a file named by an init parameter. After each init
 * the test searches through SearchFrame, and after each destroy it checks that the frame is
 * unavailable.
 */
package cn.melneria.search.common.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import cn.melneria.search.common.SearchFrame;
import cn.melneria.search.common.query.SolrQueryExt;
import cn.melneria.search.common.query.SolrQueryResult;
import cn.melneria.search.common.query.elements.TextQuery;
import cn.melneria.search.common.query.elements.Tree;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.common.SolrInputDocument;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/**
 * The search frame that SearchInitServlet sets up, against the started Solr (system property
 * solr.url, scripts/solr.sh) and its search-log core.
 */
public class SearchInitServletTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final String solrUrl = System.getProperty("solr.url", "http://localhost:8983/solr");
	/**
	 * nanoTime makes the app value unique to this run. Both the indexed documents and the cleanup
	 * query key on it.
	 */
	private final String app = "frame" + System.nanoTime();
	private HttpSolrServer searchlog;

	@Before
	public void index() throws Exception {
		searchlog = new HttpSolrServer(solrUrl + "/searchlog");
		String[] words = { "手机 测试 一", "手机 测试 二", "手机 测 三" };
		// yesterdaySearchNum equals the index, so sorting it descending puts document 1 ahead of
		// document 0.
		for (int i = 0; i < words.length; i++) {
			SolrInputDocument doc = new SolrInputDocument();
			doc.addField("keyword", app + "_" + i);
			doc.addField("app", app);
			doc.addField("key4Search", words[i]);
			doc.addField("yesterdaySearchNum", i);
			searchlog.add(doc);
		}
		searchlog.commit();
	}

	@After
	public void clean() throws Exception {
		// The property is cleared here too, so a failing test does not leave the override behind
		// for later tests.
		System.clearProperty("solrServerUrl");
		searchlog.deleteByQuery("app:" + app);
		searchlog.commit();
		searchlog.shutdown();
	}

	/**
	 * Searches the searchlog core for this app's documents containing 测试, sorted by
	 * yesterdaySearchNum descending, with key4Search highlighted. Start 1 with one row skips the
	 * first hit and returns only the second.
	 */
	private SolrQueryResult search() throws Exception {
		Tree tree = new Tree();
		tree.addNode(new TextQuery("app", app));
		tree.addNode(new TextQuery("key4Search", "测试"));
		SolrQueryExt q = new SolrQueryExt();
		q.setQuery(tree);
		q.setDefaultOperator(SolrQueryExt.Ope.AND);
		q.addSort("yesterdaySearchNum", SolrQuery.ORDER.desc);
		q.setHighlight(true);
		q.addHighlightField("key4Search");
		q.setStart(1);
		q.setRows(1);
		return SearchFrame.get().getSearcher().searchAs("searchlog", q);
	}

	@Test
	public void initSetsUpTheFrameOnTheConfiguredSolr() throws Exception {
		// the default config.properties, its solrServerUrl overridden by a system property
		System.setProperty("solrServerUrl", solrUrl);
		MockServletContext context = new MockServletContext();
		SearchInitServlet servlet = new SearchInitServlet();
		servlet.init(new MockServletConfig(context));
		assertSame(SearchFrame.get(), context.getAttribute(SearchInitServlet.FRAME_SERVLET_CONTEXT_KEY));
		SolrQueryResult result = search();
		// both characters are required (AND): the third document has only one
		assertEquals(2, result.getTotal());
		assertEquals(1, result.getDocuments().size());
		// Of the two matches, document 1 has the higher count and is skipped by start 1, which
		// leaves document 0.
		assertEquals(app + "_0", result.getDocuments().get(0).get("keyword"));
		// The expected highlight marks each of the two characters separately.
		assertEquals("手机 <em>测</em><em>试</em> 一",
				result.getSource().getHighlighting().get(app + "_0").get("key4Search").get(0));
		servlet.destroy();
		assertFalse(SearchFrame.get().isAvaliable());

		System.clearProperty("solrServerUrl");
		File conf = tmp.newFile("frame.properties");
		Files.write(conf.toPath(), ("solrServerUrl=" + solrUrl + "\n").getBytes(StandardCharsets.UTF_8));
		MockServletConfig config = new MockServletConfig(context);
		config.addInitParameter(SearchInitServlet.FRAME_CONFIG_PARAM_KEY, conf.getPath());
		// The same servlet object is initialised again after destroy, this time from the file
		// named in the init parameter.
		servlet.init(config);
		assertEquals(2, search().getTotal());
		servlet.destroy();
		assertFalse(SearchFrame.get().isAvaliable());
	}
}
