/*
 * Sends index data to a search server by HTTP POST through one pooled client built in the
 * constructor. The constructor registers plain http, sizes the pool and sets timeouts from the
 * HttpWriteHelper limits, adds default headers, and installs a retry handler for I/O failures.
 * postData builds a new request for each attempt, rejects any status other than 200, reads the
 * body as UTF-8, and lets HttpWriteHelper.assertPostResult decide whether to post again. close
 * shuts down the connection manager, so the adaptor cannot post after it.
 */
package cn.melneria.search.common.indexwriter;

import cn.melneria.search.common.UpdateException;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * 使用连接池的HttpClient提交索引数据，DefaultComplexHttpAdaptor在没有Route时使用它
 */
@SuppressWarnings("deprecation")
public class HttpClientAdaptor implements HttpAdaptor {

	private DefaultHttpClient client;

	public HttpClientAdaptor() {
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Only the http scheme on default port 80 is registered, so server URLs with any other
		// scheme cannot be routed through this pool.
		schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));

		PoolingClientConnectionManager cm = new PoolingClientConnectionManager(schemeRegistry);
		// MAX_TOTAL_CONN caps all pooled connections together; MAX_ROUTE_CONNECTIONS caps those
		// open to any one host.
		cm.setMaxTotal(HttpWriteHelper.MAX_TOTAL_CONN);
		cm.setDefaultMaxPerRoute(HttpWriteHelper.MAX_ROUTE_CONNECTIONS);

		HttpParams parentParams = new BasicHttpParams();
		parentParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		parentParams.setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
		// CONN_MANAGER_TIMEOUT bounds the wait to lease a pooled connection, CONNECT_TIMEOUT the
		// socket connect, and SO_TIMEOUT each wait for response data.
		parentParams.setParameter(ClientPNames.CONN_MANAGER_TIMEOUT, HttpWriteHelper.CONN_MANAGER_TIMEOUT);
		parentParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, HttpWriteHelper.CONNECT_TIMEOUT);
		parentParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, HttpWriteHelper.SOCKET_TIMEOUT);
		parentParams.setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
		parentParams.setParameter(ClientPNames.HANDLE_REDIRECTS, true);

		Collection<Header> collection = new ArrayList<Header>();
		collection.add(new BasicHeader("User-Agent", "CommonSearchUpdater"));
		collection.add(new BasicHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"));
		collection.add(new BasicHeader("Accept-Language", "zh-cn,zh,en-US,en;q=0.5"));
		collection.add(new BasicHeader("Accept-Charset", "ISO-8859-1,utf-8,gbk,gb2312;q=0.7,*;q=0.7"));
		collection.add(new BasicHeader("Accept-Encoding", "gzip, deflate"));
		// These headers go out on every request this client sends.
		parentParams.setParameter(ClientPNames.DEFAULT_HEADERS, collection);

		HttpRequestRetryHandler httpRequestRetryHandler = new HttpRequestRetryHandler() {
			public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
				// A request runs at most three times; dropped connections wait 5 s, then 10 s.
				if (executionCount >= HttpWriteHelper.RETRY_HANDLER_LIMIT) {
					return false;
				} else if (exception instanceof NoHttpResponseException || exception instanceof SocketException) {
					try {
						Thread.sleep(5000 * executionCount);
						return true;
					} catch (InterruptedException e) {
						return false;
					}
				} else if (exception instanceof SSLHandshakeException) {
					// A failed TLS handshake is not retried, since sending again would fail the
					// same way.
					return false;
				}
				// Any other I/O failure is retried only for a request without a body; HttpPost
				// carries an entity, so postData's own requests are not retried on this path.
				HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
				boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
				return idempotent;
			}
		};
		client = new DefaultHttpClient(cm, parentParams);
		client.setHttpRequestRetryHandler(httpRequestRetryHandler);
	}

	/**
	 * Posts index, data and key (when non-empty). HTTP_OK ends; INTERNAL_ERROR is posted again
	 * up to RETRY_HANDLER_LIMIT more times, waiting one second more each time; any other answer
	 * or a non-200 status throws UpdateException.
	 */
	@Override
	public void postData(String server, String indexName, String key, String jsonData) throws UpdateException {
		// i counts attempts and starts at 1 for the first post; it sets both the retry flag and
		// the wait below.
		int i = 0;
		while (true) {
			i++;
			HttpPost post = null;
			String rsp;
			try {
				// The request and its entity are built anew on each pass because the previous
				// request is aborted in finally.
				post = new HttpPost(server);
				post.setEntity(HttpWriteHelper.createHttpEntity(indexName, key, jsonData));
				HttpResponse response = client.execute(post);
				int status = response.getStatusLine().getStatusCode();
				if (HttpStatus.SC_OK != status) {
					throw new UpdateException("Search server[" + server + "] http result code is " + status, null);
				}
				rsp = HttpWriteHelper.readResponse(response, "UTF-8");
			} catch (UpdateException e) {
				// The UpdateException for a bad status is rethrown unchanged here so the generic
				// catch below does not wrap it a second time.
				throw e;
			} catch (Exception e) {
				throw new UpdateException("A error has occur while request search server[" + server + "]", e, null);
			} finally {
				if (post != null) {
					// Aborting runs on success and failure alike, ending this attempt's request
					// before any further post.
					post.abort();
				}
			}
			// A true result means post again. The flag is true for attempts 1 through
			// RETRY_HANDLER_LIMIT and false on the next one, so with a limit of 3 the fourth post
			// is the last that may be retried; the waits between posts are 1 s, 2 s and 3 s.
			if (!HttpWriteHelper.assertPostResult(rsp, server, i <= HttpWriteHelper.RETRY_HANDLER_LIMIT)) {
				return;
			}
			try {
				Thread.sleep(i * 1000L);
			} catch (InterruptedException e) {
				// An interrupt during the wait ends posting with UpdateException instead of
				// another attempt.
				throw new UpdateException("A error has occur while request search server[" + server + "]", e, null);
			}
		}
	}

	@Override
	public void close() {
		// Shutting down the manager closes every pooled connection; the client cannot be used
		// afterwards.
		client.getConnectionManager().shutdown();
	}
}
