/*
 * Writes documents into a live Solr core through DirectSolrIndexWriter, once by direct URL and
 * once through ZooKeeper. It reads them back over SolrJ to check that only the added and updated
 * ones remain. Each test prefixes its keywords with the current time, so rows from other runs do
 * not match the query, and it removes its prefix afterwards.
 */
package cn.melneria.search.common.indexwriter;

import static org.junit.Assert.*;

import cn.melneria.search.common.BaseIndexRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.common.SolrDocument;
import org.junit.Test;

/** DirectSolrIndexWriter on the Solr of -Dsolr.url (core searchlog) and its ZooKeeper, -Dzk.host. */
public class DirectSolrIndexWriterTest {

	private static final String INDEX = "searchlog";
	private static final String SOLR = System.getProperty("solr.url", "http://localhost:8983/solr");

	private static Map<String, Object> doc(String keyword) {
		return Collections.<String, Object> singletonMap("keyword", keyword);
	}

	/** One write of adds, updates, deletes and a query delete, as BaseIndexRunner hands them on. */
	private static void writeAndCheck(DirectSolrIndexWriter writer, String p) throws Exception {
		HttpSolrServer solr = new HttpSolrServer(SOLR + "/" + INDEX);
		try {
			writer.writeTo(INDEX, BaseIndexRunner.updateDataToMap(Arrays.asList(doc(p + "a"), doc(p + "b")), null, null));
			// The second write adds c, updates u, deletes a by id and b by query, so only c and u
			// should remain, sorted ascending.
			writer.writeTo(INDEX, BaseIndexRunner.updateDataToMap(Arrays.asList(doc(p + "c")), Arrays.asList(doc(p + "u")),
					Arrays.asList(p + "a"), Arrays.asList("keyword:" + p + "b")));
			// The commit makes the writes visible to the query that follows.
			solr.commit();
			List<Object> keywords = new ArrayList<Object>();
			for (SolrDocument d : solr.query(new SolrQuery("keyword:" + p + "*").addSort("keyword", SolrQuery.ORDER.asc)).getResults())
				keywords.add(d.get("keyword"));
			assertEquals(Arrays.asList(p + "c", p + "u"), keywords);
		} finally {
			// The finally block closes the writer and removes every document with this prefix even
			// when the assertion fails.
			writer.close();
			solr.deleteByQuery("keyword:" + p + "*");
			solr.commit();
			solr.shutdown();
		}
	}

	@Test
	public void writesDocumentsAndDeletesAtOnce() throws Exception {
		writeAndCheck(new DirectSolrIndexWriter(SOLR), "dw" + System.currentTimeMillis() + "_");
	}

	@Test
	public void writesThroughZooKeeperToTheCollection() throws Exception {
		writeAndCheck(new DirectSolrIndexWriter(System.getProperty("zk.host", "localhost:9983"), true),
				"dc" + System.currentTimeMillis() + "_");
	}
}
