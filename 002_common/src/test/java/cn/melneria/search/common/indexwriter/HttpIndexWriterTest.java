/*
 * Runs the HTTP index writers against an in-process JDK HttpServer on a loopback port.
 * UpdateServer decodes each posted form into a map and replies with the next queued answer, or
 * HTTP_OK when the queue is empty; an answer of the form "status:N" is sent with that HTTP status.
 * Each test starts a new server before it and stops it after. The tests check the index, key and
 * data fields, the retry after INTERNAL_ERROR, and how other answers and HTTP errors surface as
 * UpdateException.
 */
package cn.melneria.search.common.indexwriter;

import static org.junit.Assert.*;

import cn.melneria.search.common.UpdateException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpIndexWriterTest {

	/** The update receiver of the tests: keeps each posted form and answers from a queue. */
	public static class UpdateServer implements HttpHandler {
		/**
		 * posts is filled on the server's handler thread and read by the test thread; answers is
		 * read under its own monitor in handle.
		 */
		public final List<Map<String, String>> posts = Collections.synchronizedList(new ArrayList<Map<String, String>>());
		public final LinkedList<String> answers = new LinkedList<String>();
		private HttpServer server;

		public String start() throws IOException {
			// Port 0 lets the system choose a free port; the returned URL carries the port
			// actually bound plus the req_enc=utf-8 query.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/update.jsp", this);
			server.start();
			return "http://127.0.0.1:" + server.getAddress().getPort() + "/update.jsp?req_enc=utf-8";
		}

		public void stop() {
			server.stop(0);
		}

		public void handle(HttpExchange ex) throws IOException {
			Map<String, String> form = new HashMap<String, String>();
			for (String pair : IOUtils.toString(ex.getRequestBody(), "UTF-8").split("&")) {
				// The limit of 2 keeps any '=' inside a value, such as JSON data, in the value.
				String[] kv = pair.split("=", 2);
				form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
			}
			posts.add(form);
			String answer;
			synchronized (answers) {
				answer = answers.isEmpty() ? "HTTP_OK" : answers.removeFirst();
			}
			// For example "status:404" is sent as status 404 with that text as body; any other
			// answer goes out with 200.
			int status = answer.startsWith("status:") ? Integer.parseInt(answer.substring(7)) : 200;
			byte[] body = answer.getBytes("UTF-8");
			ex.sendResponseHeaders(status, body.length);
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	private UpdateServer server = new UpdateServer();
	private String url;

	@Before
	public void start() throws IOException {
		url = server.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	private static Map<String, Object> docMap() {
		Map<String, Object> doc = new HashMap<String, Object>();
		doc.put("id", "1");
		// The Chinese title checks that UTF-8 is kept both ways through the form encoding.
		doc.put("title", "中文");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("add", Collections.singletonList(doc));
		return map;
	}

	@Test
	public void postsThroughTheDefaultAdaptorAndRetriesInternalError() {
		HttpIndexWriter writer = new HttpIndexWriter(url, Collections.singletonMap("goods", "secret"),
				DefaultComplexHttpAdaptor.getInstance());
		writer.writeTo("goods", docMap());
		assertEquals(1, server.posts.size());
		Map<String, String> form = server.posts.get(0);
		assertEquals("goods", form.get("index"));
		assertEquals("secret", form.get("key"));
		assertEquals("{\"add\":[{\"id\":\"1\",\"title\":\"中文\"}]}", form.get("data"));

		server.posts.clear();
		server.answers.add("INTERNAL_ERROR");
		// INTERNAL_ERROR followed by the default HTTP_OK gives two posts, so one retry; "other"
		// has no entry in the key map, so its form carries no key field.
		writer.writeTo("other", docMap());
		assertEquals(2, server.posts.size());
		assertFalse(server.posts.get(1).containsKey("key"));

		server.answers.add("NO_INDEX");
		try {
			writer.writeTo("goods", docMap());
			fail("unknown answer");
		} catch (UpdateException e) {
			// An answer the writer does not know surfaces with that text as its result code.
			assertEquals("NO_INDEX", e.getResultCode());
		}
		server.answers.add("status:404");
		try {
			writer.writeTo("goods", docMap());
			fail("http 404");
		} catch (UpdateException e) {
			// A non-200 status surfaces with a null result code.
			assertNull(e.getResultCode());
		}
	}

	@Test
	public void rootWriterPostsTheSameForm() {
		// The writer in the root package posts the same form, but here INTERNAL_ERROR ends in an
		// UpdateException that carries the code.
		cn.melneria.search.common.HttpIndexWriter writer = new cn.melneria.search.common.HttpIndexWriter(url,
				Collections.singletonMap("goods", "secret"));
		writer.writeTo("goods", docMap());
		Map<String, String> form = server.posts.get(0);
		assertEquals("goods", form.get("index"));
		assertEquals("secret", form.get("key"));
		assertEquals("{\"add\":[{\"id\":\"1\",\"title\":\"中文\"}]}", form.get("data"));

		server.answers.add("INTERNAL_ERROR");
		try {
			writer.writeTo("goods", docMap());
			fail("error answer");
		} catch (UpdateException e) {
			assertEquals("INTERNAL_ERROR", e.getResultCode());
		}
	}
}
