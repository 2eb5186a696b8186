/*
 * Tests the HTTP helpers in Intf against a local HttpServer that starts on a free port before each
 * test and stops after it. The server answers in GBK, so the helpers are expected to decode that.
 * GET, form POST and multipart POST are checked by echoing back what the server received. Error
 * statuses must turn into IOExceptions, and a proxy array must route a request through the host
 * and port it names.
 */
package cn.melneria.search.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IntfTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	private String base;

	@Before
	public void start() throws IOException {
		// Port 0 lets the system pick a free port, which is read back into base once the server
		// starts.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// "/page" answers a GBK page, "/echo" the Referer and the request body, anything else 404
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				byte[] body;
				int status = 200;
				if (path.equals("/page")) {
					body = "  \n  <p>\n   中文</p>".getBytes("GBK");
				} else if (path.equals("/echo")) {
					body = ("Referer=" + ex.getRequestHeaders().getFirst("Referer") + "\n"
							+ IOUtils.toString(ex.getRequestBody(), "UTF-8")).getBytes("GBK");
				} else {
					status = 404;
					body = "<html><pre>no such page</pre></html>".getBytes("GBK");
				}
				// The exact length is sent so the client reads a fixed-length body.
				ex.sendResponseHeaders(status, body.length);
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void getReadsPageAndThrowsOnErrorStatus() throws Exception {
		// The expected text has the leading spaces trimmed from each line and the blank line
		// dropped.
		assertEquals("<p>\n中文</p>", Intf.readHtml4Get(base + "/page", null));
		try {
			Intf.readHtml4Get(base + "/missing", null);
			fail();
		} catch (IOException e) {
			// The message must contain the status and end with the page's text, so the surrounding
			// markup is not part of it.
			assertTrue(e.getMessage(), e.getMessage().contains("404") && e.getMessage().endsWith("no such page"));
		}
	}

	@Test
	public void postSendsFormAndMultipart() throws Exception {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		// The Referer entry is sent trimmed as a header, not as a form field. An array value
		// repeats its name, and the space inside it is form-encoded as +.
		params.put("Referer", " http://ref ");
		params.put("a", "1");
		params.put("b", new String[] { "x", "y z" });
		assertEquals("Referer=http://ref\na=1&b=x&b=y+z", Intf.readHtml4Post(base + "/echo", null, params));

		File file = tmp.newFile("data.txt");
		Files.write(file.toPath(), "file content".getBytes(StandardCharsets.UTF_8));
		params = new LinkedHashMap<String, Object>();
		params.put("name", "v");
		// A File array value becomes a file part carrying the file's name, and the other entry
		// becomes a text part.
		params.put("file", new File[] { file });
		String echo = Intf.uploadMultipartPost(base + "/echo", null, params, "UTF-8", 3000, 0);
		// No Referer is given here, so the default value is expected in the header.
		assertTrue(echo, echo.startsWith("Referer=" + Intf.DEFAULT_REFERER_VALUE));
		assertTrue(echo, echo.contains("name=\"name\"") && echo.contains("\nv\r\n"));
		assertTrue(echo, echo.contains("filename=\"data.txt\"") && echo.contains("\nfile content\r\n"));
		try {
			// params still holds the File entry, so this error path goes through an upload too.
			Intf.uploadMultipartPost(base + "/missing", null, params, "UTF-8", 3000, 0);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("404"));
		}
	}

	@Test
	public void multipartTextTakesTheCharsetGiven() throws Exception {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("name", "中文");
		// Text parts are encoded in the charset argument, here UTF-8, which the echo handler
		// decodes back.
		String echo = Intf.uploadMultipartPost(base + "/echo", null, params, "UTF-8", 3000, 0);
		assertTrue(echo, echo.contains("\n中文\r\n"));
	}

	@Test
	public void eachProxySettingGoesThroughItsOwnProxy() throws Exception {
		// the test server serves as the first proxy; the second answers every request with "second"
		HttpServer second = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		second.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				ex.sendResponseHeaders(200, 6);
				ex.getResponseBody().write("second".getBytes("GBK"));
				ex.close();
			}
		});
		second.start();
		try {
			// The .invalid domain never resolves, so any answer can only come through the proxy.
			String url = "http://search.invalid/page";
			String first = "" + server.getAddress().getPort();
			// The first two entries are the proxy host and port. The other two are left null here.
			assertEquals("<p>\n中文</p>", Intf.readHtml4Get(url, new String[] { "localhost", first, null, null }));
			String other = "" + second.getAddress().getPort();
			// The same URL pointed at the second server must return that server's answer, so the
			// previous call's proxy is not reused.
			assertEquals("second", Intf.readHtml4Get(url, new String[] { "localhost", other, null, null }));
		} finally {
			second.stop(0);
		}
	}
}
