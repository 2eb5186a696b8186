/*
 * Checks the default request and response adaptors using servlet mocks and a QueryResponse built
 * by hand, so no Solr server or servlet container is needed. The request adaptor is expected to
 * copy request parameters into a SolrQuery and to allow only the indexes it was given. The
 * response adaptor is expected to write JSON by default, XML when returnType is xml, and an
 * escaped error page with status 500.
 */
package cn.melneria.search.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.melneria.search.common.SolrSearchRequestAdaptor.DefaultRequestAdaptor;
import cn.melneria.search.common.SolrSearchResponseAdaptor.DefaultResponseAdaptor;
import cn.melneria.search.common.query.SolrQueryResult;

import java.util.Calendar;
import java.util.Collections;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.util.NamedList;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class SolrSearchAdaptorTest {

	/**
	 * The document holds a non-ASCII keyword and a Date set to the second, so the JSON check
	 * covers both the text encoding and the yyyy-MM-dd HH:mm:ss format. The Calendar's
	 * milliseconds are left as they were, and that format drops them.
	 */
	private static SolrQueryResult result() {
		SolrDocument doc = new SolrDocument();
		doc.setField("keyword", "手机");
		Calendar c = Calendar.getInstance();
		c.set(2026, Calendar.MARCH, 4, 5, 6, 7);
		doc.setField("updateDate", c.getTime());
		SolrDocumentList docs = new SolrDocumentList();
		docs.add(doc);
		docs.setNumFound(1);
		NamedList<Object> res = new NamedList<Object>();
		res.add("response", docs);
		return new SolrQueryResult(new QueryResponse(res, null));
	}

	@Test
	public void requestAdaptorCopiesParametersAndChecksIndex() {
		MockHttpServletRequest req = new MockHttpServletRequest();
		req.addParameter("q", "a:b");
		// Repeated fq values are expected back as an array, in the same order.
		req.addParameter("fq", "x", "y");
		SolrQuery q = new DefaultRequestAdaptor(Collections.singleton("log")).adaptRequest(req);
		assertEquals("a:b", q.getQuery());
		assertArrayEquals(new String[] { "x", "y" }, q.getFilterQueries());
		assertFalse(new DefaultRequestAdaptor(Collections.singleton("log")).isForbiddenIndex("log"));
		assertTrue(new DefaultRequestAdaptor(Collections.singleton("log")).isForbiddenIndex("other"));
		// An adaptor made without indexes is expected to forbid "log", even though the adaptor
		// made with "log" allows it.
		assertTrue(new DefaultRequestAdaptor().isForbiddenIndex("log"));
	}

	@Test
	public void responseAdaptorWritesJsonXmlAndErrors() throws Exception {
		DefaultResponseAdaptor adaptor = new DefaultResponseAdaptor("UTF-8");
		MockHttpServletResponse rsp = new MockHttpServletResponse();
		// A plain SolrQuery with no returnType is expected to produce JSON in the adaptor's UTF-8
		// charset.
		adaptor.adaptResponse(rsp, new SolrQuery(), result());
		assertEquals("application/json;charset=UTF-8", rsp.getContentType());
		String json = rsp.getContentAsString();
		assertTrue(json, json.contains("\"updateDate\":\"2026-03-04 05:06:07\""));
		assertTrue(json, json.contains("\"keyword\":\"手机\""));

		rsp = new MockHttpServletResponse();
		SolrQuery xml = new SolrQuery();
		xml.set("returnType", "xml");
		adaptor.adaptResponse(rsp, xml, result());
		assertEquals("text/xml;charset=UTF-8", rsp.getContentType());
		String body = rsp.getContentAsString();
		assertTrue(body, body.startsWith("<?xml") && body.contains("QueryResponse"));

		rsp = new MockHttpServletResponse();
		// The error is written with the query that asks for XML, yet the expected result is an
		// HTML page in pre tags with status 500.
		adaptor.handleError(rsp, xml, new IllegalStateException("boom"));
		assertEquals(500, rsp.getStatus());
		assertEquals("text/html;charset=UTF-8", rsp.getContentType());
		body = rsp.getContentAsString();
		assertTrue(body, body.startsWith("<pre>") && body.contains("IllegalStateException: boom"));
	}

	@Test
	public void errorTextIsEscaped() throws Exception {
		MockHttpServletResponse rsp = new MockHttpServletResponse();
		new DefaultResponseAdaptor("UTF-8").handleError(rsp, new SolrQuery(), new IllegalStateException("bad q <b>x</b>"));
		String body = rsp.getContentAsString();
		// The exception message is expected to be HTML-escaped, so markup inside a bad query
		// string is shown as text and not rendered.
		assertTrue(body, body.contains("bad q &lt;b&gt;x&lt;/b&gt;") && !body.contains("<b>"));
	}

	@Test
	public void xmlIsWrittenInTheDeclaredEncoding() throws Exception {
		MockHttpServletResponse rsp = new MockHttpServletResponse();
		SolrQuery xml = new SolrQuery();
		xml.set("returnType", "xml");
		// The adaptor made with no arguments is expected to use gbk in both the content type and
		// the XML declaration, so the two must stay in step.
		new DefaultResponseAdaptor().adaptResponse(rsp, xml, result());
		assertEquals("text/xml;charset=gbk", rsp.getContentType());
		assertTrue(rsp.getContentAsString().startsWith("<?xml version=\"1.0\" encoding=\"gbk\"?>"));
	}
}
