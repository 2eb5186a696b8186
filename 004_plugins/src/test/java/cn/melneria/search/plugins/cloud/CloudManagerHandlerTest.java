/*
 * Tests, against a Solr already running at solr.url, that its collections handler mirrors
 * ZooKeeper nodes into local files. Each test creates nodes under a fresh name and polls the
 * handler's showinfo report until the node's status changes. The first test checks several things.
 * Create and update of /dict and /lib files are mirrored, and an update keeps the old content as a
 * backup. Dictionary reloads appear in the Solr log. A changed synonyms file changes how searchlog
 * parses queries. The second test checks that the synchronize action rewrites a deleted local
 * copy.
 */
package cn.melneria.search.plugins.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.request.QueryRequest;
import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.solr.common.util.NamedList;
import org.apache.zookeeper.CreateMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The collections handler of the started Solr (system property solr.url, scripts/solr.sh) mirrors
 * its ZooKeeper's (Solr port + 1000) /dict, /synonyms and /lib into the Solr home.
 */
public class CloudManagerHandlerTest {

	private final String solrUrl = System.getProperty("solr.url", "http://localhost:8983/solr");
	/**
	 * Persistent nodes are never deleted, so a nanoTime suffix keeps each run's nodes apart from
	 * those of earlier runs.
	 */
	private final String name = "t" + System.nanoTime();
	private SolrZkClient zk;
	private HttpSolrServer solr;
	private HttpSolrServer searchlog;

	@Before
	public void connect() throws Exception {
		URL url = new URL(solrUrl);
		// ZooKeeper listens 1000 above the Solr port, so the default 8983 gives port 9983; 10000
		// is the client timeout in milliseconds.
		zk = new SolrZkClient(url.getHost() + ":" + (url.getPort() + 1000), 10000);
		solr = new HttpSolrServer(solrUrl);
		// A second client on the searchlog core, used only for the synonym queries.
		searchlog = new HttpSolrServer(solrUrl + "/searchlog");
	}

	@After
	public void close() {
		zk.close();
		solr.shutdown();
		searchlog.shutdown();
	}

	@SuppressWarnings("unchecked")
	private NamedList<Object> info(String action, String node) throws Exception {
		SolrQuery q = new SolrQuery();
		q.set("action", action);
		QueryRequest req = new QueryRequest(q);
		req.setPath("/admin/collections");
		// The response's map is keyed by ZooKeeper path, so this returns null while the handler
		// has nothing recorded for the node.
		return ((Map<String, NamedList<Object>>) solr.request(req).get("synchonizeInfo")).get(node);
	}

	/** the node's info, once showinfo gives it the status */
	private NamedList<Object> await(String node, String status) throws Exception {
		// Polls 200 times at 50 ms apart, about 10 seconds, before giving up.
		for (int i = 0; i < 200; i++) {
			NamedList<Object> info = info("showinfo", node);
			if (info != null && status.equals(info.get("status")))
				return info;
			Thread.sleep(50);
		}
		// Asks once more so the failure shows the node's latest info.
		throw new AssertionError(node + " not " + status + ": " + info("showinfo", node));
	}

	private static String read(Object file) throws Exception {
		return FileUtils.readFileToString(new File((String) file), "UTF-8");
	}

	private void write(String node, String text) throws Exception {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		// Overwrites the node if it exists and creates it otherwise, so the same call both changes
		// and restores a file.
		if (zk.exists(node, true))
			zk.setData(node, data, true);
		else
			zk.create(node, data, CreateMode.PERSISTENT, true);
	}

	private String parsedSynonymQuery() throws Exception {
		SolrQuery q = new SolrQuery("电脑");
		q.set("useSynonym", true);
		q.set("debugQuery", true);
		return (String) searchlog.query(q).getDebugMap().get("parsedquery");
	}

	@Test
	public void mirrorsCreatedAndChangedFiles() throws Exception {
		File log = null;
		for (String folder : new String[] { "/dict/", "/lib/" }) {
			String node = folder + name + ".dic";
			// The create fails if the node already exists, which the unique name avoids.
			zk.create(node, "one".getBytes(StandardCharsets.UTF_8), CreateMode.PERSISTENT, true);
			NamedList<Object> info = await(node, "CREATE");
			assertEquals("one", read(info.get("localPath")));
			zk.setData(node, "two".getBytes(StandardCharsets.UTF_8), true);
			info = await(node, "UPDATE");
			assertEquals("two", read(info.get("localPath")));
			// The update must leave the first content in the backup file.
			assertEquals("one", read(info.get("backup")));
			// <solr home>/dict/x.dic, and scripts/solr.sh's log beside the Solr home
			File home = new File((String) info.get("localPath")).getParentFile().getParentFile();
			// With port 8983 this is solr-8983.log, beside the Solr home.
			log = new File(home.getParentFile(), "solr-" + new URL(solrUrl).getPort() + ".log");
		}
		String dropped = "Dictionary of site " + name + " dropped";
		// A split with limit -1 keeps trailing empty parts, so the part count minus one is the
		// number of matches. Across the two folders the message must appear exactly twice.
		assertEquals(2, FileUtils.readFileToString(log, "UTF-8").split(dropped, -1).length - 1);

		// the site's synonyms are read again once the file changed
		String original = FileUtils.readFileToString(new File("solr-home/synonyms/news.dic"), "UTF-8");
		// Checks that the query does not contain the marker yet, so a later match can only come
		// from the change.
		assertFalse(parsedSynonymQuery().contains(name));
		write("/synonyms/news.dic", "电脑," + name);
		try {
			// Waits up to about 10 seconds for the synonyms to be read again.
			for (int i = 0; i < 200 && !parsedSynonymQuery().contains(name); i++)
				Thread.sleep(50);
			assertTrue(parsedSynonymQuery().contains(name));
		} finally {
			// Restores the original synonyms so the next run's check at the start still holds.
			write("/synonyms/news.dic", original);
		}
	}

	@Test
	public void synchronizeWritesMissingFiles() throws Exception {
		String node = "/dict/" + name + ".dic";
		zk.create(node, "one".getBytes(StandardCharsets.UTF_8), CreateMode.PERSISTENT, true);
		File file = new File((String) await(node, "CREATE").get("localPath"));
		// Removes the local copy so that synchronize has a missing file to write.
		assertTrue(file.delete());
		NamedList<Object> info = info("synchronize", node);
		assertEquals("CREATE", info.get("status"));
		assertEquals(file.getPath(), info.get("localPath"));
		assertEquals("one", read(file.getPath()));
		// an unknown action goes to Solr's collections handler
		try {
			info("none", node);
			// fail() throws an AssertionError, which is not an Exception, so the empty catch
			// cannot swallow it.
			fail();
		} catch (Exception expected) {
		}
	}
}
