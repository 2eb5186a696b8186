/*
 * Runs IndexServlet and update.jsp in an embedded Jetty, with IndexServlet taking its init-params
 * from the app's web.xml pointed at this server, and indexes search-log files written to a
 * temporary folder into the searchlog core of the Solr at solr.url. start writes the logs,
 * registers a Quartz job listener and starts the server. The first request starts IndexServlet,
 * whose start-up run every test then relies on. run asks for a run and blocks on the runs queue
 * until the listener reports that a job ended. doc commits and reads one document back by keyword.
 * stop deletes every document whose app starts with APP, along with the run-history file.
 */
package cn.melneria.search.ks.admin.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.melneria.search.common.BaseIndexRunner;
import cn.melneria.search.common.indexwriter.HttpIndexWriter;
import cn.melneria.search.common.indexwriter.xformat.XFormatReader;
import cn.melneria.search.common.util.PropertiesMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FileUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quartz.CronTrigger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.listeners.JobListenerSupport;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The admin web app's update.jsp and IndexServlet (with the init-params of web.xml, pointed at this
 * server) in an embedded Jetty, on search logs in a temp folder and the Solr of -Dsolr.url.
 */
public class SearchLogIndexTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final String INDEX = "searchlog";
	// unique per run, so documents of earlier runs don't count
	private static final String APP = "t" + System.currentTimeMillis();
	/**
	 * The run history lives in a relative folder. Deleting it before the start-up run makes that
	 * run begin at the first log day instead of a day recorded by earlier runs.
	 */
	private static final File HISTORY = new File("index_history", "append_" + INDEX);
	/**
	 * Filled by the job listener, and read by start and run to wait for a job to end.
	 */
	private static final BlockingQueue<JobExecutionContext> runs = new LinkedBlockingQueue<JobExecutionContext>();

	private static Server server;
	private static String baseUrl;
	private static File logDir;
	private static File localIndexDir;
	private static HttpSolrServer solr;

	@BeforeClass
	public static void start() throws Exception {
		logDir = tmp.newFolder("searchLogs");
		// Only the path is made here. The local run is expected to create this folder and write
		// the xformat file into it.
		localIndexDir = new File(tmp.getRoot(), "localIndex");
		String solrUrl = System.getProperty("solr.url", "http://localhost:8983/solr");
		// The servlet and the runner read the log folder and the Solr URL from these system
		// properties. stop clears them.
		System.setProperty("searchLogDir", logDir.getPath());
		System.setProperty("solrServerUrl", solrUrl);
		solr = new HttpSolrServer(solrUrl + "/" + INDEX);
		HISTORY.delete();

		// Two days ago there is Camera. Yesterday has three APP searches of "iPhone  手机" with
		// result counts 5, 8 and 6 at 09, 11 and 10 o'clock, plus one for app APP+"b". Today's
		// record is in a day not yet finished.
		log(-2, "10:00:00\t" + APP + "\t4\tCamera");
		log(-1, "09:00:00\t" + APP + "\t5\tiPhone  手机", "11:00:00\t" + APP + "\t8\tiPhone  手机",
				"10:00:00\t" + APP + "\t6\tiPhone  手机", "12:00:00\t" + APP + "b\t1\tiPhone  手机");
		log(0, "08:00:00\t" + APP + "\t3\ttoday");

		StdSchedulerFactory.getDefaultScheduler().getListenerManager().addJobListener(new JobListenerSupport() {
			public String getName() {
				return "test";
			}

			public void jobWasExecuted(JobExecutionContext context, JobExecutionException e) {
				// Cron-triggered runs are ignored, so only the start-up run and the runs the tests
				// request can release a waiting poll.
				if (!(context.getTrigger() instanceof CronTrigger)) {
					runs.add(context);
				}
			}
		});

		// Binding port 0 finds a free port, which is released again for Jetty to bind.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		baseUrl = "http://localhost:" + port;
		server = new Server(port);
		// AnnotationConfiguration is added to the server's configuration list so annotations and
		// servlet container initializers are processed for the web app, including for its JSPs.
		Configuration.ClassList.setServerDefault(server).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
				"org.eclipse.jetty.annotations.AnnotationConfiguration");
		WebAppContext context = new WebAppContext("src/main/webapp", "/");
		// only update.jsp and IndexServlet: the app's other servlets stay out
		File webXml = tmp.newFile("web.xml");
		// An empty descriptor keeps every servlet of the real web.xml out. IndexServlet is added
		// below by hand.
		FileUtils.writeStringToFile(webXml, "<web-app/>");
		context.setDescriptor(webXml.getPath());
		// The web app loads classes from the test's own class path first.
		context.setParentLoaderPriority(true);
		ServletHolder holder = context.addServlet(IndexServlet.class, "/logIndex");
		// Selects the init-param elements of the servlet whose class is IndexServlet in the real
		// web.xml.
		NodeList params = (NodeList) XPathFactory.newInstance().newXPath().evaluate(
				"//servlet[servlet-class='" + IndexServlet.class.getName() + "']/init-param",
				DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("src/main/webapp/WEB-INF/web.xml")),
				XPathConstants.NODESET);
		for (int i = 0; i < params.getLength(); i++) {
			Element p = (Element) params.item(i);
			String name = p.getElementsByTagName("param-name").item(0).getTextContent();
			String value = p.getElementsByTagName("param-value").item(0).getTextContent();
			// URLs to localhost:8080 are rewritten to this server's port, so index posts from the
			// servlet reach this Jetty's update.jsp.
			holder.setInitParameter(name, value.replace("http://localhost:8080", baseUrl));
		}
		// The listener is registered on Quartz's default scheduler, so the servlet must be set to
		// use quartz for the runs to be seen.
		assertEquals("quartz", holder.getInitParameter("scheduler"));
		holder.setInitParameter("localIndexDir", localIndexDir.getPath());
		server.setHandler(context);
		server.start();
		// the first request starts IndexServlet, and with it the start-up run
		get("action=getIndexInfo");
		// The start-up run must end within 60 seconds, or every test would be reading an empty
		// index.
		assertNotNull("start-up run", runs.poll(60, TimeUnit.SECONDS));
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null) {
			server.stop();
		}
		// The trailing wildcard also removes the APP+"b", APP+"c" and APP+"u" documents.
		solr.deleteByQuery("app:" + APP + "*");
		solr.commit();
		solr.shutdown();
		HISTORY.delete();
		// This deletes the index_history folder only if nothing else is left in it.
		HISTORY.getParentFile().delete();
		System.clearProperty("searchLogDir");
		System.clearProperty("solrServerUrl");
	}

	/**
	 * Each record becomes a line of the day's date, a space, then time, app, result count and key.
	 * APPEND lets a later call add lines to a file that start already wrote.
	 */
	private static void log(int day, String... records) throws Exception {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, day);
		String date = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
		StringBuilder sb = new StringBuilder();
		for (String r : records) {
			sb.append(date).append(' ').append(r).append('\n');
		}
		Files.write(new File(logDir, "SearchLog." + date).toPath(), sb.toString().getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	private static JSONObject get(String query) throws Exception {
		InputStream in = new URL(baseUrl + "/logIndex?" + query).openStream();
		try {
			return JSON.parseObject(new String(org.apache.commons.io.IOUtils.toByteArray(in), StandardCharsets.UTF_8));
		} finally {
			in.close();
		}
	}

	/** Asks IndexServlet for a run and waits for its end. */
	private static JobExecutionContext run(String query) throws Exception {
		// Any run reported before the request is dropped, so the poll below waits for the run just
		// asked for.
		runs.clear();
		JSONObject rsp = get("action=runIndex&index=" + INDEX + "&" + query);
		assertTrue(rsp.toJSONString(), rsp.getJSONArray("results").getJSONObject(0).getBooleanValue("success"));
		JobExecutionContext run = runs.poll(60, TimeUnit.SECONDS);
		assertNotNull("run of " + query, run);
		return run;
	}

	private static SolrDocument doc(String keyword) throws Exception {
		solr.commit();
		// The keyword is escaped because it contains spaces and can contain Chinese characters.
		// Only the first hit is returned.
		for (SolrDocument d : solr.query(new SolrQuery("keyword:" + ClientUtils.escapeQueryChars(keyword))).getResults()) {
			return d;
		}
		return null;
	}

	@Test
	public void startUpRunIndexesFinishedDaysAndTheNextRunStartsFromTheRecordedDay() throws Exception {
		// The keyword is the app, an underscore and the key lowercased with its double space
		// collapsed. The three APP records count as 3, while APP+"b" gets its own document.
		SolrDocument doc = doc(APP + "_iphone 手机");
		assertEquals(3, doc.get("yesterdaySearchNum"));
		// lastResultRet is taken from the latest record, 8 at 11:00, not from the last line of the
		// file, 6 at 10:00.
		assertEquals(8, doc.get("lastResultRet"));
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -1);
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		// IndexWriter sends the local time as Solr's UTC
		assertEquals(utc.parse(new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()) + " 11:00:00"),
				doc.get("updateDate"));
		assertEquals("iphone 手机", doc.get("key4Search"));
		// The 9 characters of "iphone 手机". In domain, each character is preceded by a space and a
		// space closes the string.
		assertEquals(9, doc.get("length"));
		assertEquals(" i p h o n e   手 机 ", doc.get("domain"));
		// Spaces are stripped before comparing, so only the pinyin letters and the initials are
		// checked.
		assertEquals("iphoneshouji", doc.get("spell").toString().replace(" ", ""));
		assertEquals("iphonesj", doc.get("firstSpell").toString().replace(" ", ""));
		assertEquals(1, doc(APP + "b_iphone 手机").get("yesterdaySearchNum"));
		assertEquals(4, doc(APP + "_camera").get("lastResultRet"));
		// Today's file is not indexed because its day is not over.
		assertNull(doc(APP + "_today"));

		// the run recorded today: the next one leaves yesterday's file alone
		log(-1, "13:00:00\t" + APP + "\t2\tlater");
		run("");
		assertNull(doc(APP + "_later"));
		assertEquals(3, doc(APP + "_iphone 手机").get("yesterdaySearchNum"));
	}

	@Test
	public void indexServletActions() throws Exception {
		JSONObject info = get("action=getIndexInfo&index=" + INDEX).getJSONArray("infoList").getJSONObject(0);
		assertEquals(INDEX, info.getString("indexName"));
		assertEquals(INDEX, info.getString("keyName"));
		// 86400000 ms is one day between scheduled runs.
		assertEquals(86400000L, info.getLongValue("executeInterval"));
		assertTrue(info.getBooleanValue("lastRunSuccess"));
		assertFalse(info.getBooleanValue("executing"));
		assertNotNull(info.getString("lastIndexEnd"));

		// An index name the servlet does not know is refused with success false.
		assertFalse(get("action=runIndex&index=none").getJSONArray("results").getJSONObject(0).getBooleanValue("success"));

		// to the local XFormat file, from the first day on, with a property for the runner
		log(-3, "10:00:00\t" + APP + "c\t1\tlocal");
		// clearHistory makes the run start again from the oldest file, three days back. dst=local
		// writes to the xformat file instead of Solr. property.mark reaches the job as an entry of
		// the index_properties map.
		JobExecutionContext run = run("clearHistory=true&dst=local&property.mark=x");
		assertEquals("x", ((PropertiesMap) run.getMergedJobDataMap().get("index_properties")).get("mark")[0]);
		assertNull(doc(APP + "c_local"));
		XFormatReader reader = new XFormatReader(new File(localIndexDir, INDEX + ".xformat"));
		Map<String, Object> local;
		// Records are read from the file until the APP+"c" one is found.
		do {
			local = reader.readMap().getAppendData();
		} while (!(APP + "c_local").equals(local.get("keyword")));
		reader.close();
		assertEquals(1, local.get("yesterdaySearchNum"));

		// The same run sent to Solr puts the three-day-old record into the core.
		run("clearHistory=true");
		assertEquals(1, doc(APP + "c_local").get("yesterdaySearchNum"));

		get("action=operateIndex&operation=pause");
		assertTrue(paused());
		get("action=operateIndex&operation=resume");
		assertFalse(paused());
		JSONObject rsp = get("action=operateIndex&operation=pause&index=" + INDEX);
		assertTrue(rsp.getJSONArray("results").getJSONObject(0).getBooleanValue("success"));
		assertTrue(paused());
		get("action=operateIndex&operation=resume&index=" + INDEX);
		assertFalse(paused());
	}

	private static boolean paused() throws Exception {
		return get("action=getIndexInfo").getJSONArray("infoList").getJSONObject(0).getBooleanValue("paused");
	}

	private static Map<String, Object> data(String keyword, int num) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("keyword", keyword);
		m.put("app", APP + "u");
		m.put("yesterdaySearchNum", num);
		return m;
	}

	@SuppressWarnings("unchecked")
	@Test
	public void updateJspAppliesThePostsOfHttpIndexWriter() throws Exception {
		String k = APP + "u_";
		// The writer posts to update.jsp, with keyword as the key field of the searchlog index,
		// and each call is applied before the next read.
		BaseIndexRunner runner = new BaseIndexRunner(INDEX, new HttpIndexWriter(baseUrl + "/update.jsp?req_enc=utf-8",
				Collections.singletonMap(INDEX, "keyword")));
		runner.addData(data(k + "一", 1), data(k + "二", 2), data(k + "三", 3), data(k + "四", 4));
		assertEquals(2, doc(k + "二").get("yesterdaySearchNum"));
		runner.updateData(data(k + "一", 10));
		assertEquals(10, doc(k + "一").get("yesterdaySearchNum"));
		runner.deleteData(k + "二");
		assertNull(doc(k + "二"));
		// deleteDataByQuery and deleteByQuery are each checked on their own document.
		runner.deleteDataByQuery("keyword:" + ClientUtils.escapeQueryChars(k + "三"));
		assertNull(doc(k + "三"));
		runner.deleteByQuery("keyword:" + ClientUtils.escapeQueryChars(k + "四"));
		assertNull(doc(k + "四"));
		assertNotNull(doc(k + "一"));
		// documents and deletes in one post
		runner.updateData(Arrays.asList(data(k + "五", 5)), null, Arrays.asList(k + "一"));
		assertEquals(5, doc(k + "五").get("yesterdaySearchNum"));
		assertNull(doc(k + "一"));

		HttpURLConnection post = (HttpURLConnection) new URL(baseUrl + "/update.jsp").openConnection();
		post.setDoOutput(true);
		OutputStream out = post.getOutputStream();
		// A non-numeric yesterdaySearchNum makes update.jsp answer INTERNAL_ERROR and add nothing.
		out.write(("index=" + INDEX + "&data=" + URLEncoder.encode("{\"add\":[{\"keyword\":\"" + k
				+ "bad\",\"yesterdaySearchNum\":\"many\"}]}", "UTF-8")).getBytes(StandardCharsets.UTF_8));
		out.close();
		assertEquals("INTERNAL_ERROR", new String(org.apache.commons.io.IOUtils.toByteArray(post.getInputStream()),
				StandardCharsets.UTF_8).trim());
		assertNull(doc(k + "bad"));
	}
}
