/*
 * Starts an in-process HTTP server on a free local port. The server records every request URI and
 * answers with a javabin response holding one document and numFound 7. SearchFrame is configured
 * against it from a temporary properties file, then the request path, the decoded result and the
 * socket timeout are checked. The frame is shut down in finally, so the singleton is left
 * unavailable afterwards.
 */
package cn.melneria.search.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.melneria.search.common.query.SolrQueryExt;
import cn.melneria.search.common.query.SolrQueryResult;
import cn.melneria.search.common.query.elements.TextQuery;
import cn.melneria.search.common.util.Config;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.util.JavaBinCodec;
import org.apache.solr.common.util.NamedList;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The frame against a local HTTP server answering as Solr does (javabin); the search against a
 * real Solr is tested with the Solr set-up.
 */
public class SearchFrameTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Filled on the server's thread and read only after the search call has returned.
	 */
	private final StringBuilder requests = new StringBuilder();

	@Test
	public void searchesIndexUnderServerUrlWithTimeouts() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				requests.append(URLDecoder.decode(ex.getRequestURI().toString(), "UTF-8")).append('\n');
				// The slow index answers after 1500 ms, three times the configured socket timeout
				// of 500 ms, so a search on it must fail with IOException.
				if (ex.getRequestURI().getPath().startsWith("/solr/slow/")) {
					try {
						Thread.sleep(1500);
					} catch (InterruptedException e) {
					}
				}
				SolrDocument doc = new SolrDocument();
				doc.setField("keyword", "手机");
				SolrDocumentList docs = new SolrDocumentList();
				docs.add(doc);
				// numFound differs from the single document sent, which shows that the total comes
				// from numFound and not from the list size.
				docs.setNumFound(7);
				NamedList<Object> rsp = new NamedList<Object>();
				rsp.add("response", docs);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				new JavaBinCodec().marshal(rsp, out);
				ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
				ex.sendResponseHeaders(200, out.size());
				ex.getResponseBody().write(out.toByteArray());
				ex.close();
			}
		});
		server.start();
		try {
			File conf = tmp.newFile("search.properties");
			// The URL ends with a slash to check that the searcher drops it. The connect timeout
			// is left at its default of 3000.
			Files.write(conf.toPath(), ("solrServerUrl=http://localhost:" + server.getAddress().getPort()
					+ "/solr/\nsearchSoTimeout=500\n").getBytes(StandardCharsets.UTF_8));
			SearchFrame.get().init(new Config(conf.getPath()));
			assertTrue(SearchFrame.get().isAvaliable());

			SolrQueryExt q = new SolrQueryExt();
			q.setQuery(new TextQuery("app", "x"));
			SolrQueryResult result = SearchFrame.get().getSearcher().searchAs("searchlog", q);
			assertEquals(7, result.getTotal());
			assertEquals("手机", result.getDocuments().get(0).get("keyword"));
			// A one-value TextQuery with boost 1 prints as app:x, and the index name follows the
			// server URL as its own path segment.
			assertTrue(requests.toString(), requests.toString().startsWith("/solr/searchlog/select?q=app:x&"));
			try {
				SearchFrame.get().getSearcher().searchAs("slow", q);
				fail();
			} catch (IOException timedOut) {
			}
		} finally {
			SearchFrame.get().shutdown();
			server.stop(0);
		}
		assertFalse(SearchFrame.get().isAvaliable());
	}
}
