/*
 * Sends index records to an update service as form-encoded HTTP POSTs, one request per record. A
 * call succeeds only when the trimmed response body equals HTTP_OK. The transport is chosen once,
 * when the class initializes: if a JNDI lookup returns a Route, a SimpleHttpTemplate bound to it
 * is used; otherwise init builds a pooled DefaultHttpClient. All instances share that static
 * transport. Each instance holds only its target URL and a per-index key map that decides the
 * optional key field.
 */
package cn.melneria.search.common;

import cn.melneria.r.client.ResponseExtractor;
import cn.melneria.r.client.SimpleHttpTemplate;
import cn.melneria.r.route.Route;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 一个Index输出方式，通过HTTP POST将索引数据提交到更新服务。
 * 
 */
public class HttpIndexWriter extends IndexWriter {
	private static final Logger logger = LoggerFactory.getLogger(HttpIndexWriter.class);

	/**
	 * Default target used when a constructor gets a null or empty server address.
	 */
	private static final String UPDATE_URL = "http://update-server.example/update.jsp?req_enc=utf-8";

	private static final int MAX_ROUTE_CONNECTIONS = 50;
	private static final long CONN_MANAGER_TIMEOUT = 60 * 1000L;
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int SOCKET_TIMEOUT = 10000;

	private static DefaultHttpClient client;
	/**
	 * Read only once, when class initialization builds the pool, so changing it later does not
	 * resize the pool.
	 */
	public static int MAX_TOTAL_CONN = 100;
	/**
	 * A request already executed this many times is not tried again, which allows at most two
	 * retries.
	 */
	public static final int RETRY_HANDLER_LIMIT = 3;

	private static final String RESULT_OK = "HTTP_OK";

	private static SimpleHttpTemplate httpTemplate;

	private static void init() {
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));

		PoolingClientConnectionManager cm = new PoolingClientConnectionManager(schemeRegistry);
		cm.setMaxTotal(MAX_TOTAL_CONN);
		cm.setDefaultMaxPerRoute(MAX_ROUTE_CONNECTIONS);

		HttpParams parentParams = new BasicHttpParams();
		parentParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		parentParams.setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
		// Waits up to 60 seconds for a free pooled connection, separate from the 10-second connect
		// and read timeouts below.
		parentParams.setParameter(ClientPNames.CONN_MANAGER_TIMEOUT, CONN_MANAGER_TIMEOUT);
		parentParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECT_TIMEOUT);
		parentParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, SOCKET_TIMEOUT);
		parentParams.setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
		parentParams.setParameter(ClientPNames.HANDLE_REDIRECTS, true);

		Collection<Header> collection = new ArrayList<Header>();
		collection.add(new BasicHeader("User-Agent", "CommonSearchUpdater"));
		collection.add(new BasicHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"));
		collection.add(new BasicHeader("Accept-Language", "zh-cn,zh,en-US,en;q=0.5"));
		collection.add(new BasicHeader("Accept-Charset", "ISO-8859-1,utf-8,gbk,gb2312;q=0.7,*;q=0.7"));
		// Gzip is offered here, so responses may come back compressed; determineGzip unwraps them
		// before the body is read.
		collection.add(new BasicHeader("Accept-Encoding", "gzip, deflate"));
		parentParams.setParameter(ClientPNames.DEFAULT_HEADERS, collection);

		HttpRequestRetryHandler httpRequestRetryHandler = new HttpRequestRetryHandler() {
			public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
				if (executionCount >= RETRY_HANDLER_LIMIT) {
					return false;// Do not retry if over max retry count
				} else if (exception instanceof NoHttpResponseException) { // Retry
																			// if
																			// the
																			// server
																			// dropped
																			// connection
					try {
						// The back-off grows with each attempt: 5 s before the second try and 10 s
						// before the third. An interrupt ends retrying.
						Thread.sleep(5000 * executionCount);
						return true;
					} catch (InterruptedException e) {
						return false;
					}
				} else if (exception instanceof SocketException) { // Retry if
																	// the
																	// server
																	// dropped
																	// connection
					try {
						Thread.sleep(5000 * executionCount);
						return true;
					} catch (InterruptedException e) {
						return false;
					}
				} else if (exception instanceof SSLHandshakeException) {// SSL
																		// handshake
																		// exception
																		// shouldn't
																		// be
																		// retried
					return false;
				}
				// For other IO errors, only requests without a body are retried. The POSTs sent by
				// postIndexData carry a form entity, so they are not retried in this case.
				HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
				boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
				// Retry if the request is considered idempotent
				return idempotent;
			}
		};
		client = new DefaultHttpClient(cm, parentParams);
		client.setHttpRequestRetryHandler(httpRequestRetryHandler);
	}

	/**
	 * Builds the index, data and optional key form fields in UTF-8, then posts them through the
	 * template if one was set up, or else through the shared client. A non-200 status on the
	 * client path, a body other than HTTP_OK, or any exception ends in an UpdateException.
	 */
	public static final void postIndexData(String adminServer, String key, String indexName, String jsonData) throws UpdateException {
		HttpPost post = null;
		try {
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("index", indexName));
			list.add(new BasicNameValuePair("data", jsonData));
			if (StringUtils.isNotEmpty(key)) {
				list.add(new BasicNameValuePair("key", key));
			}

			HttpEntity entity = new UrlEncodedFormEntity(list, "UTF-8");
			logger.debug("Http post entity length:{} bytes", entity.getContentLength());
			String rsp = null;
			if (httpTemplate != null) {
				rsp = httpTemplate.post(adminServer, null, new ResponseExtractor<String>() {
					@Override
					public String extractData(HttpResponse response) throws IOException {
						return readResponse(response, "UTF-8");
					}
				}, entity);
			} else {
				post = new HttpPost(adminServer);
				post.setEntity(entity);
				HttpResponse response = client.execute(post);

				int status = response.getStatusLine().getStatusCode();
				if (HttpStatus.SC_OK != status) {
					throw new UpdateException("Search server[" + adminServer + "] http result code is " + status, null);
				}

				rsp = readResponse(response, "UTF-8");
			}
			if (rsp == null || !RESULT_OK.equals(rsp.trim())) {
				throw new UpdateException("search server[" + adminServer + "] return a error code:" + rsp, rsp);
			}
		} catch (Exception e) {
			// UpdateExceptions raised above pass through unchanged; everything else is wrapped
			// together with the server address.
			if (e instanceof UpdateException) {
				throw (UpdateException) e;
			}
			throw new UpdateException("A error has occur while request search server[" + adminServer + "]", e, null);
		} finally {
			if (null != post) {
				// Aborting on every outcome keeps the client-path request from holding on to its
				// pooled connection.
				post.abort();
			}
		}

	}

	/**
	 * Returns null for a null response. A blank encoding falls back to UTF-8, and gzip bodies are
	 * unwrapped before the bytes are read.
	 */
	private static String readResponse(HttpResponse response, String encoding) throws IOException, UnsupportedEncodingException {
		if (response == null)
			return null;

		determineGzip(response);
		byte[] data = read(response.getEntity().getContent());
		if (StringUtils.isBlank(encoding)) {
			encoding = "UTF-8";
		}
		return new String(data, encoding);
	}

	/**
	 * Reads into a buffer that starts at 256 bytes and grows by half whenever a read fills the
	 * space left. For example, a full 256-byte read grows it to 384, and the next read asks for
	 * 128. The result is trimmed to the bytes actually read, and the stream is always closed.
	 */
	private static byte[] read(InputStream inputStream) throws IOException {
		byte[] bytes = new byte[256];
		int i = 0;
		int length = 0;
		try {
			while ((length = inputStream.read(bytes, i, bytes.length - i)) != -1) {
				if (length < bytes.length - i) {
					i += length;
					continue;
				}

				i += length;
				byte newBytes[] = new byte[bytes.length + (bytes.length >> 1)];
				System.arraycopy(bytes, 0, newBytes, 0, bytes.length);
				bytes = newBytes;
			}
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		if (bytes.length == i) {
			return bytes;
		}
		return Arrays.copyOf(bytes, i);
	}

	private static void determineGzip(HttpResponse response) {
		Header header = response.getEntity().getContentEncoding();
		if (header == null)
			return;
		String value = header.getValue();
		if (StringUtils.isBlank(value))
			return;

		// Any Content-Encoding element named gzip, in any case, as in "deflate, gzip", swaps the
		// entity for a decompressing one.
		for (HeaderElement element : header.getElements()) {
			if (element.getName().equalsIgnoreCase("gzip")) {
				response.setEntity(new GzipDecompressingEntity(response.getEntity()));
				return;
			}
		}
	}

	static {
		Context context = null;
		try {
			context = new InitialContext();
			// A Route bound at this JNDI name selects the template transport, with a 60-second
			// connect timeout, three connections per route and the shared read timeout.
			Object obj = context.lookup("java:comp/env/jca/pc_route");
			if (obj != null && obj instanceof Route) {
				httpTemplate = new SimpleHttpTemplate();
				httpTemplate.setConnectTimeout(60000);
				httpTemplate.setMaxPerRoute(3);
				httpTemplate.setMaxTotalConnections(MAX_ROUTE_CONNECTIONS);
				httpTemplate.setReadTimeout(SOCKET_TIMEOUT);
				httpTemplate.setRoute((Route) obj);
				httpTemplate.init();
			} else {
				init();
			}

		} catch (Throwable e) {
			init();
			logger.error(e.getMessage(), e);
		} finally {
			if (context != null) {
				try {
					context.close();
				} catch (NamingException e) {
					logger.error("close context error", e);
				}
			}
		}
	}

	private String adminServer;
	/**
	 * Holds a copy of the constructor's map, so later changes to the caller's map have no effect.
	 */
	private Map<String, String> keyMap = new HashMap<String, String>();

	public HttpIndexWriter(Map<String, String> keyMap) {
		this(UPDATE_URL, keyMap);
	}

	public HttpIndexWriter(String adminServer, Map<String, String> keyMap) {
		if (adminServer == null || adminServer.length() == 0) {
			this.adminServer = UPDATE_URL;
		} else {
			this.adminServer = adminServer;
		}
		if (keyMap != null) {
			this.keyMap.putAll(keyMap);
		}
	}

	@Override
	protected void writeReal(String indexName, String jsonData) throws UpdateException {
		// Each record is posted on its own; an index with no entry in keyMap is sent without a
		// key.
		postIndexData(adminServer, keyMap.get(indexName), indexName, jsonData);
	}

	@Override
	public void close() {
	}

	public String toString() {
		return "HttpIndexWriter - targetServer[" + adminServer + "]";
	}
}
