/*
 * Runs the plugins of the shipped search-log core through an embedded server over a copy of the
 * Solr home, with four small documents loaded once for the class. Helpers take parameters as name,
 * value pairs and turn on debugQuery. They reduce each response to a sorted keyword set, a
 * parsed-query string or token maps, so every test asserts on short values.
 */
package cn.melneria.search.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.melneria.search.common.query.Operator;
import cn.melneria.search.common.query.SolrQueryExt;
import cn.melneria.search.common.query.elements.DisjunctionMax;
import cn.melneria.search.common.query.elements.Element;
import cn.melneria.search.common.query.elements.ExpandQuery;
import cn.melneria.search.common.query.elements.Pharse;
import cn.melneria.search.common.query.elements.Range;
import cn.melneria.search.common.query.elements.SpanNear;
import cn.melneria.search.common.query.elements.SpanText;
import cn.melneria.search.common.query.elements.TextQuery;
import cn.melneria.search.common.query.elements.Tree;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.client.solrj.request.QueryRequest;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.core.CoreContainer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The plugins in the search-log core of the shipped Solr home (a copy), in an embedded Solr.
 */
public class SearchLogCoreTest {

	/**
	 * As a class rule the folder lasts across every test and is removed after the class; JUnit
	 * requires the field to be public and static.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static CoreContainer cc;
	private static EmbeddedSolrServer server;

	@BeforeClass
	public static void startCore() throws Exception {
		File home = tmp.newFolder("solr-home");
		// The core runs from a copy, so indexing during the tests never writes into the shipped
		// solr-home directory.
		FileUtils.copyDirectory(new File("solr-home"), home);
		cc = CoreContainer.createAndLoad(home.getPath(), new File(home, "solr.xml"));
		server = new EmbeddedSolrServer(cc, "searchlog");
		// The keyword field is the id that found() reports. Each document varies app, the
		// key4Search text, domain, spell and the search count that the tests select on.
		server.add(doc("1", "a", "測試 <b>电脑</b>", "apple", null, 1));
		server.add(doc("2", "a", "计算机 手机", null, "apple", 2));
		server.add(doc("3", "b", "apple banana", "apple", null, 5));
		server.add(doc("4", "b", "banana cherry apple", null, null, 50));
		server.commit();
	}

	@AfterClass
	public static void stopCore() {
		cc.shutdown();
	}

	private static SolrInputDocument doc(String keyword, String app, String key4Search, String domain, String spell, int num) {
		SolrInputDocument doc = new SolrInputDocument();
		doc.addField("keyword", keyword);
		doc.addField("app", app);
		doc.addField("key4Search", key4Search);
		doc.addField("domain", domain);
		doc.addField("spell", spell);
		doc.addField("yesterdaySearchNum", num);
		return doc;
	}

	private static QueryResponse query(SolrQuery q, String... params) throws Exception {
		// Parameters come in name, value pairs; an odd count throws ArrayIndexOutOfBoundsException
		// on the last name.
		for (int i = 0; i < params.length; i += 2)
			q.set(params[i], params[i + 1]);
		q.set("debugQuery", true);
		return server.query(q);
	}

	/** the keywords of the documents found */
	private static String found(SolrQuery q, String... params) throws Exception {
		// A sorted set makes the string independent of result order and relevance, so hits 4, 1, 3
		// print as [1, 3, 4].
		TreeSet<String> keywords = new TreeSet<String>();
		for (SolrDocument doc : query(q, params).getResults())
			keywords.add((String) doc.get("keyword"));
		return keywords.toString();
	}

	private static String found(String... params) throws Exception {
		return found(new SolrQuery(), params);
	}

	private static String parsed(SolrQuery q, String... params) throws Exception {
		return (String) query(q, params).getDebugMap().get("parsedquery");
	}

	private static String parsed(String... params) throws Exception {
		return parsed(new SolrQuery(), params);
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> tokens(String... params) throws Exception {
		SolrQuery q = new SolrQuery();
		for (int i = 0; i < params.length; i += 2)
			q.set(params[i], params[i + 1]);
		QueryRequest req = new QueryRequest(q);
		req.setPath("/token");
		// The /token handler returns its tokens under result, one map per token; the map holds the
		// token and, with tk.detail, also start, end and pos.
		return (List<Map<String, Object>>) server.request(req).get("result");
	}

	private interface Call {
		void run() throws Exception;
	}

	/**
	 * Passes only when the call throws a SolrException with HTTP code 400. A normal return fails
	 * the test, and any other exception propagates.
	 */
	private static void assertBadRequest(Call c) throws Exception {
		try {
			c.run();
			fail();
		} catch (SolrException e) {
			assertEquals(400, e.code());
		}
	}

	@Test
	public void traditionalTextIsFoundBySimplified() throws Exception {
		// Document 1 stores 測試 in traditional form, yet simplified 测试 finds it, and traditional 電腦
		// finds the simplified 电脑 on the default field.
		assertEquals("[1]", found("q", "key4Search:测试"));
		assertEquals("[1]", found("q", "電腦"));
	}

	@Test
	public void tokenHandler() throws Exception {
		// text_cn splits Chinese into single characters and lowercases, so 測試 Ab gives 测, 试 and
		// ab; without tk.detail each token map holds only the token.
		List<Map<String, Object>> tokens = tokens("tk.type", "text_cn", "tk.value", "測試 Ab");
		assertEquals(3, tokens.size());
		assertEquals("测", tokens.get(0).get("token"));
		assertEquals("ab", tokens.get(2).get("token"));
		assertEquals(1, tokens.get(2).size());
		// an unknown type falls back to the field
		tokens = tokens("tk.type", "none", "tk.field", "domain", "tk.value", "A b c", "tk.count", "2", "tk.detail", "true");
		assertEquals(2, tokens.size());
		assertEquals("b", tokens.get(1).get("token"));
		assertEquals(2, tokens.get(1).get("start"));
		assertEquals(3, tokens.get(1).get("end"));
		assertEquals(1, tokens.get(1).get("pos"));
		assertEquals(2, tokens("tk.type", "text_cn", "tk.value", "測試", "tk.analyer", "index").size());
		// a type without a position increment attribute
		assertEquals("A b", tokens("tk.field", "app", "tk.value", "A b", "tk.detail", "true").get(0).get("token"));
		// Text that analyzes to no tokens gives an empty list rather than an error.
		assertTrue(tokens("tk.field", "domain", "tk.value", " ").isEmpty());
		assertBadRequest(() -> tokens("tk.type", "none", "tk.field", "none", "tk.value", "a"));
	}

	@Test
	public void highlighterEncodesHtml() throws Exception {
		// The stored text holds literal b tags. By default the highlight keeps them raw around the
		// em marks, while hl.encoder=html escapes them, the slash included.
		String[] hl = { "q", "电脑", "hl", "true", "hl.fl", "key4Search" };
		assertEquals("測試 <b><em>电</em><em>脑</em></b>",
				query(new SolrQuery(), hl).getHighlighting().get("1").get("key4Search").get(0));
		SolrQuery q = new SolrQuery();
		q.set("hl.encoder", "html");
		assertEquals("測試 &lt;b&gt;<em>电</em><em>脑</em>&lt;&#x2F;b&gt;",
				query(q, hl).getHighlighting().get("1").get("key4Search").get(0));
	}

	@Test
	public void fieldExpandParser() throws Exception {
		String[] expand = { "defType", "fieldexpand", "q", "apple", "q.expand", "key4Search^2 domain" };
		// q.expand lists fields with boosts, and each field becomes a clause for the same words,
		// grouped under a DisjunctionMaxQuery by default.
		assertEquals("DisjunctionMaxQuery((key4Search:apple^2.0 | domain:apple))", parsed(expand));
		assertEquals("[1, 3, 4]", found(expand));
		SolrQuery q = new SolrQuery();
		// With q.expand.disjunc off, the clauses form a plain boolean query. Adding
		// q.expand.op=AND makes each clause required, which leaves only document 3, the one with
		// apple in both key4Search and domain.
		q.set("q.expand.disjunc", "false");
		assertEquals("key4Search:apple^2.0 domain:apple", parsed(q, expand));
		q.set("q.expand.op", "AND");
		assertEquals("+key4Search:apple^2.0 +domain:apple", parsed(q, expand));
		assertEquals("[3]", found(q, expand));
		// A query that names its own field is left unexpanded.
		assertEquals("app:a", parsed(q, "defType", "fieldexpand", "q", "app:a", "q.expand", "key4Search^2 domain"));
		// a word too long for the tokenizer leaves its position free in the expanded phrase too
		String phrase = "\"banana " + StringUtils.repeat("x", 256) + " cherry\"";
		assertEquals("PhraseQuery(key4Search:\"banana ? cherry\")", parsed("defType", "fieldexpand", "q", phrase, "q.expand", "key4Search"));
	}

	@Test
	public void synonymParser() throws Exception {
		// Without useSynonym only the literal word matches. With it, 电脑 also finds document 2,
		// whose 计算机 is a synonym. The parsed query joins each synonym as a phrase of single
		// characters under a DisjunctionMaxQuery.
		assertEquals("[1]", found("q", "电脑"));
		// synonyms/news.dic: 电脑,计算机,computer
		assertEquals("[1, 2]", found("q", "电脑", "useSynonym", "true", "synonymField", "key4Search"));
		assertEquals("DisjunctionMaxQuery((key4Search:\"电 脑\" | key4Search:\"计 算 机\" | key4Search:computer))",
				parsed("q", "电脑", "useSynonym", "true"));
		// the text splits into the words with synonyms and the pieces between them
		assertEquals("((key4Search:我 key4Search:的) DisjunctionMaxQuery((key4Search:\"电 脑\" | key4Search:\"计 算 机\" | key4Search:computer))"
				+ " key4Search:和 DisjunctionMaxQuery((key4Search:\"手 机\" | key4Search:\"移 动 电 话\")))/no_coord",
				parsed("q", "我的電腦和手机", "useSynonym", "true"));
		// only the fields named are expanded
		assertEquals("[1]", found("q", "电脑", "useSynonym", "true", "synonymField", "domain,spell"));
	}

	private static String foundByJson(Element e, String... params) throws Exception {
		return found(new SolrQueryExt().setJsonQuery(e), params);
	}

	@Test
	public void synonymParserJsonQuery() throws Exception {
		// Each JSON element is sent through SolrQueryExt to the synonym parser: a term, an
		// open-ended range from 10 that only document 4's count of 50 reaches, and a phrase.
		assertEquals("[3, 4]", foundByJson(new TextQuery("app", "b")));
		assertEquals("[4]", foundByJson(new Range("yesterdaySearchNum", 10, null)));
		assertEquals("[4]", foundByJson(new Pharse("key4Search", 0, "banana", "cherry")));
		// The tree joins its nodes with their operators: app b without cherry leaves document 3.
		Tree tree = new Tree();
		tree.addNode(new TextQuery("app", "b"), Operator.MUST);
		tree.addNode(new TextQuery("key4Search", "cherry"), Operator.MUST_NOT);
		assertEquals("+app:b -key4Search:cherry", parsed(new SolrQueryExt().setJsonQuery(tree)));
		assertEquals("[3]", foundByJson(tree));
		// Matches documents that meet any element: cherry gives document 4, and app a gives
		// documents 1 and 2.
		DisjunctionMax max = new DisjunctionMax(0.1f);
		max.addElement(new TextQuery("key4Search", "cherry"));
		max.addElement(new TextQuery("app", "a"));
		assertEquals("[1, 2, 4]", foundByJson(max));
		// Spreads apple over domain, boosted 2, and spell: documents 1 and 3 have apple in domain,
		// and document 2 has it in spell.
		ExpandQuery expandQuery = new ExpandQuery("apple", ExpandQuery.ExpandType.BOOLEAN);
		expandQuery.addField("domain", 2f);
		expandQuery.addField("spell", 1f);
		assertTrue(parsed(new SolrQueryExt().setJsonQuery(expandQuery)).contains("domain:apple^2.0"));
		assertEquals("[1, 2, 3]", foundByJson(expandQuery));
		// Only document 4 has banana followed by apple with one word between; document 3 holds
		// them in the other order.
		SpanNear near = new SpanNear(true, 1);
		near.addSpan(new SpanText("key4Search", "banana"));
		near.addSpan(new SpanText("key4Search", "apple"));
		assertEquals("[4]", foundByJson(near));
		// q and jsonq joined with the default operator
		assertEquals("[4]", foundByJson(new TextQuery("key4Search", "cherry"), "q", "app:b", "q.op", "AND"));
		// Without q.op set to AND, app:b OR app:a alone covers all four documents.
		assertEquals("[1, 2, 3, 4]", foundByJson(new TextQuery("key4Search", "cherry"), "q", "app:b OR app:a"));
		// the fields of an expand query must be of one type
		ExpandQuery mixed = new ExpandQuery("apple", ExpandQuery.ExpandType.BOOLEAN);
		mixed.addField("domain", 1f);
		mixed.addField("key4Search", 1f);
		assertBadRequest(() -> foundByJson(mixed));
	}

	@Test
	public void synonymParserExpandQuery() throws Exception {
		// key4Search is of another type than domain: it is left out
		assertEquals("[1, 2, 3]", found("q", "*:*", "expand.q", "apple", "expand.fields", "domain^2,spell key4Search"));
		// With q limited to app a only documents 1 and 2 remain, so the expansion narrows q rather
		// than adding to it.
		assertEquals("[1, 2]", found("q", "app:a", "expand.q", "apple", "expand.fields", "domain^2,spell key4Search"));
	}
}
