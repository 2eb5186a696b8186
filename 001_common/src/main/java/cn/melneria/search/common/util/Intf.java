/*
 * Fetches web pages and posts forms over HTTP, returning the response body as text. GET and form
 * POST requests go to a SimpleHttpTemplate whenever the httpTemplate field is non-null. Otherwise
 * they use pooled Apache HttpClient instances that genHttpClient caches: one plain client and one
 * per proxy setting. Multipart uploads build a fresh client for each call. On each direct path the
 * body is read whole and whitespace after newlines is collapsed. A status other than 200 or 304,
 * or a body containing "Servlet Exception", becomes an IOException that carries the page with its
 * tags stripped by filterHtmlTag.
 */
package cn.melneria.search.common.util;

import cn.melneria.r.client.ResponseExtractor;
import cn.melneria.r.client.SimpleHttpTemplate;
import cn.melneria.r.route.Route;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Static-only helper: every field is static, so clients, route and template are shared by all
 * callers in the class loader.
 */
public class Intf {
	private static Logger logger = Logger.getLogger(Intf.class);

	/**
	 * Used when a charset argument is blank, and always used to decode POST and multipart
	 * responses whatever charset was passed.
	 */
	public static String DEFAULT_ENCODING = "GBK";
	/**
	 * Read timeout in milliseconds. It is read only when a shared client is first built, so
	 * changing it later leaves existing clients unchanged.
	 */
	public static int TIME_OUT = 3000;
	/**
	 * Connect timeout in milliseconds, with the same first-build rule as TIME_OUT.
	 */
	public static int CONNECT_TIME_OUT = 3000;
	/**
	 * Cap on each client's own connection manager; each cached client has its own manager, so the
	 * caps add up across clients.
	 */
	public static int MAX_TOTAL_CONNECT = 600;
	/**
	 * Retry count passed by the short overloads; a value of zero or less leaves a client's current
	 * retry handler in place.
	 */
	public static int RETRY_HANDLER_LIMIT = 1;
	/**
	 * Layout expected of every proxyConfig argument: host, port, user, password.
	 */
	public static String[] DEFAULT_PROXY_CONFIG = { "192.168.239.200", "1080",
			"proxyuser", "<PROXY_PASSWORD>" };
	public static String DEFAULT_REFERER_VALUE = "http://search.example";
	public static String REFERER_KEY = "Referer";

	/**
	 * When non-null, readHtml4Get and readHtml4Post hand the request to it instead of using the
	 * HttpClient path.
	 */
	private static SimpleHttpTemplate httpTemplate;

	/**
	 * Route found through JNDI at class load; stays null when the lookup fails or returns another
	 * type.
	 */
	private static Route route;
	/**
	 * Set after the first getHttpTemplate build attempt, even when no route exists, so the build
	 * is tried only once.
	 */
	private static boolean defaultTemplateInited = false;
	/**
	 * This and the next three fields are read only when getHttpTemplate builds the template;
	 * setter calls after that build change nothing.
	 */
	private static String referer = DEFAULT_REFERER_VALUE;
	private static int totalConnectionCount = MAX_TOTAL_CONNECT;
	private static long connectTimeout = CONNECT_TIME_OUT;
	private static long soTimeout = TIME_OUT;

	// look up the shared route through JNDI; without it the plain http clients are used
	static {
		Context context = null;
		try {
			context = new InitialContext();
			Object obj = context.lookup("java:comp/env/jca/pc_route");
			if (obj != null && obj instanceof Route) {
				route = (Route) obj;
			}
		} catch (Throwable e) {
			// Out-of-memory is rethrown so class initialization fails. Every other error,
			// including NamingException, is only logged and route stays null.
			if (e instanceof OutOfMemoryError)
				throw (OutOfMemoryError) e;
			logger.error("Can't found route object by JNDI, will be use default httpclient,error message:"
					+ e.getMessage());
		} finally {
			// The context is closed on both the success and the failure path; a close failure is
			// logged, not thrown.
			if (context != null) {
				try {
					context.close();
				} catch (NamingException e) {
					logger.error("close context error", e);
				}
			}
		}
	}

	/**
	 * Plain shared client, created on first use inside the synchronized genHttpClient.
	 */
	private static HttpClient client;
	// one client for each proxy host, port, user and password
	private static Map<List<String>, HttpClient> clients4Proxy = new HashMap<List<String>, HttpClient>();

	private static synchronized HttpClient genHttpClient(String[] proxyConfig, int timeout,
			int retry) {
		// Each shared client (the plain one, one for each proxy setting) is built once, on first
		// use, with the timeouts from CONNECT_TIME_OUT and TIME_OUT. Later calls only replace the
		// retry handler, so the latest retry value applies to every later request on that client.
		if (proxyConfig == null || proxyConfig.length != 4) {
			if (client == null) {
				HttpParams params = new BasicHttpParams();
				params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
						CONNECT_TIME_OUT);
				params.setParameter(CoreConnectionPNames.SO_TIMEOUT, TIME_OUT);
				ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager();
				manager.setMaxTotal(MAX_TOTAL_CONNECT);
				client = new DefaultHttpClient(manager, params);
			}
			if (retry > 0) {
				((DefaultHttpClient) client)
						.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(
								retry, true));
			}
			return client;
		} else {
			// Arrays.asList gives a list with element-wise equality, so two different arrays
			// holding the same four strings map to one cached client.
			HttpClient client4Proxy = clients4Proxy.get(Arrays.asList(proxyConfig));
			if (client4Proxy == null) {
				HttpParams params = new BasicHttpParams();
				params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
						CONNECT_TIME_OUT);
				params.setParameter(CoreConnectionPNames.SO_TIMEOUT, TIME_OUT);
				// A request waits at most 30 000 ms for a free pooled connection before failing.
				params.setParameter(
						ClientPNames.CONN_MANAGER_TIMEOUT, 30 * 1000l);
				ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager();
				manager.setMaxTotal(MAX_TOTAL_CONNECT);
				// Through a given proxy at most four connections run at once per target route.
				manager.setDefaultMaxPerRoute(4);
				client4Proxy = new DefaultHttpClient(manager, params);
				HttpHost proxy = new HttpHost(proxyConfig[0],
						Integer.parseInt(proxyConfig[1]));
				client4Proxy.getParams().setParameter(
						ConnRoutePNames.DEFAULT_PROXY, proxy);
				// Proxy authentication is configured only when both user and password are
				// non-null.
				if (proxyConfig[2] != null && proxyConfig[3] != null) {
					Credentials credentials = new NTCredentials(
							proxyConfig[2], proxyConfig[3], "", "");
					((DefaultHttpClient) client4Proxy).getCredentialsProvider()
							.setCredentials(AuthScope.ANY, credentials);
				}
				logger.info(proxyConfig[0] + "," + proxyConfig[1] + ","
						+ proxyConfig[0] + "," + proxyConfig[2]);
				// The key wraps a copy because Arrays.asList is backed by its array; later edits
				// to the caller's array would otherwise change a key already stored in the map.
				clients4Proxy.put(Arrays.asList(proxyConfig.clone()), client4Proxy);
			}
			if (retry > 0) {				
				((DefaultHttpClient) client4Proxy)
						.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(
								retry, true));
			}
			return client4Proxy;
		}
	}

	/**
	 * Builds a new unpooled client on every call. Unlike genHttpClient, it applies the timeout
	 * argument to both connect and read: 5000 gives 5 s for each, while 0 falls back to
	 * CONNECT_TIME_OUT and TIME_OUT. Credentials are set whenever a four-element proxyConfig is
	 * given.
	 */
	private static HttpClient genSingleHttpClient(String[] proxyConfig,
			String charset, int timeout, int retry) {
		HttpClient singleClient = new DefaultHttpClient();
		if (proxyConfig != null && proxyConfig.length == 4) {
			HttpHost proxy = new HttpHost(proxyConfig[0],
					Integer.parseInt(proxyConfig[1]));
			singleClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
					proxy);
			Credentials credentials = new NTCredentials(proxyConfig[2],
					proxyConfig[3], "", "");
			((DefaultHttpClient) singleClient).getCredentialsProvider()
					.setCredentials(AuthScope.ANY, credentials);
			logger.info(proxyConfig[0] + "," + proxyConfig[1] + ","
					+ proxyConfig[0] + "," + proxyConfig[2]);
		}
		// The request charset is the trimmed-nonblank charset argument, or GBK-default
		// DEFAULT_ENCODING when the argument is null or blank.
		singleClient
				.getParams()
				.setParameter(
						CoreProtocolPNames.HTTP_ELEMENT_CHARSET,
						(charset != null && charset.trim().length() > 0) ? charset
								: DEFAULT_ENCODING);
		singleClient
				.getParams()
				.setParameter(
						CoreProtocolPNames.HTTP_CONTENT_CHARSET,
						(charset != null && charset.trim().length() > 0) ? charset
								: DEFAULT_ENCODING);
		singleClient.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT,
				(timeout > 0 ? timeout : CONNECT_TIME_OUT));
		singleClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
				(timeout > 0 ? timeout : TIME_OUT));
		if (retry > 0) {
			((DefaultHttpClient) singleClient)
					.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(
							retry, true));
		}
		return singleClient;
	}

	/**
	 * Uses the default charset, timeout and retry count.
	 */
	public static String readHtml4Get(String url, String[] proxyConfig)
			throws IOException {
		return readHtml4Get(url, proxyConfig, DEFAULT_ENCODING, TIME_OUT,
				RETRY_HANDLER_LIMIT);
	}

	/**
	 * With a template present, only the url and charset are used: the body is decoded in charset
	 * on status 200, and any other status returns null instead of throwing.
	 */
	public static String readHtml4Get(final String url,
			String[] proxyConfig, final String charset,
			final int timeout, final int retry) throws IOException {
		if (httpTemplate != null) {
			return httpTemplate.get(url, DEFAULT_REFERER_VALUE,
					new ResponseExtractor<String>() {
						public String extractData(HttpResponse response)
								throws IOException {
							int sc = response.getStatusLine().getStatusCode();
							if (sc == 200) {
								return EntityUtils.toString(
										response.getEntity(), charset);
							} else {
								return null;
							}
						}
					});
		}
		// A proxyConfig that is present but not exactly four elements is rejected before any
		// client is touched.
		if (proxyConfig != null && proxyConfig.length != 4) {
			throw new IOException("proxy config error");
		}
		if (proxyConfig == null) {
			// With no proxyConfig argument, the http.useProxy setting decides whether the four
			// http.proxy* values form the proxy setting.
			boolean useProxy = Config.getDefaultConfig().getBooleanConfig(
					"http.useProxy");
			if (useProxy) {
				proxyConfig = new String[] {
						Config.getDefaultConfig().getConfig("http.proxyIp"),
						Config.getDefaultConfig().getConfig("http.proxyPort"),
						Config.getDefaultConfig().getConfig("http.proxyUser"),
						Config.getDefaultConfig().getConfig("http.proxyPwd") };
			}
		}
		HttpClient httpClient = genHttpClient(proxyConfig, timeout, retry);
		HttpRequestBase method = new HttpGet(url);
		try {
			method.addHeader(new BasicHeader(REFERER_KEY,
					DEFAULT_REFERER_VALUE));
			// The Host header is taken from the host part of the URL.
			method.addHeader(new BasicHeader("Host", method.getURI().getHost()));
			method.addHeader(new BasicHeader(
							"User-Agent",
							"Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/29.0.1547.66 Safari/537.36"));
			logger.debug("readHtml4Get url: " + url);
			HttpResponse rsp = httpClient.execute(method);
			// The whole body is read before the status is checked, so error messages can include
			// the page text.
			byte[] responseBody = IOUtils.toByteArray(rsp.getEntity()
					.getContent());
			// Collapses whitespace runs that follow a newline and drops a leading blank line. For
			// example, "a\n   \n  b" becomes "a\nb", and "  \nx" becomes "x".
			String html = new String(responseBody, charset).replaceAll("\n\\s+", "\n")
					.replaceFirst("^\\s+\n", "");

			// 304 counts as success along with 200.
			if (rsp.getStatusLine().getStatusCode() != 200
					&& rsp.getStatusLine().getStatusCode() != 304) {
				throw new IOException("readHtml4Get error HttpStatus:"
						+ rsp.getStatusLine().getStatusCode() + " "
						+ rsp.getStatusLine().getReasonPhrase()
						+ "\n from url:" + url + filterHtmlTag(html));
			} else if (html.indexOf("Servlet Exception") != -1) {
				// A 200 page whose body contains "Servlet Exception" is still treated as a
				// failure.
				throw new IOException("readHtml4Get Servlet Exception:"
						+ rsp.getStatusLine().getStatusCode() + " "
						+ rsp.getStatusLine().getReasonPhrase()
						+ "\n from url:" + url + filterHtmlTag(html));
			} else {
				return html;
			}
		} finally {
			// Aborting in finally frees the connection on every path, including when execute or
			// the read throws.
			method.abort();
		}
	}

	/**
	 * Uses the default charset, timeout and retry count.
	 */
	public static String readHtml4Post(String url, String[] proxyConfig,
			Map<String, Object> params) throws IOException {
		return readHtml4Post(url, proxyConfig, params, DEFAULT_ENCODING,
				TIME_OUT, RETRY_HANDLER_LIMIT);
	}

	/**
	 * A "Referer" entry in params, which must be a String or the cast throws, overrides the
	 * default header. That entry is then removed from the caller's map, so it is never sent as a
	 * form field.
	 */
	@SuppressWarnings("deprecation")
	public static String readHtml4Post(final String url,
			final String[] proxyConfig, final Map<String, Object> params,
			final String charset, int timeout, int retry) throws IOException {
		if (proxyConfig != null && proxyConfig.length != 4) {
			throw new IOException("proxy config error");
		}
		HttpClient httpClient = genHttpClient(proxyConfig, timeout, retry);
		HttpPost method = new HttpPost(url);
		try {
			method.addHeader(new BasicHeader(REFERER_KEY,
					(params != null) ? stringValue((String) params
							.get(REFERER_KEY), DEFAULT_REFERER_VALUE)
							: DEFAULT_REFERER_VALUE));

			// Builds a query-style string used only for logging and error messages; names and
			// values are not URL-encoded.
			StringBuffer _sbposturl = new StringBuffer(url).append("?");
			UrlEncodedFormEntity entity = null;

			if (params != null) {
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();

				params.remove(REFERER_KEY);
				Iterator<String> paramKeys = params.keySet().iterator();
				while (paramKeys.hasNext()) {
					String paramName = paramKeys.next();
					String paramValue = null;
					// Each non-null element of a String[] becomes its own pair under the same
					// name, so {"a","b"} under key k sends k=a&k=b.
					if (params.get(paramName) instanceof String[]) {
						String[] pss = (String[]) params
								.get(paramName);
						for (int i = 0; pss != null && i < pss.length; i++) {
							paramValue = pss[i];
							_sbposturl.append(paramName + "=" + paramValue)
									.append("&");
							if (paramValue != null) {
								pairs.add(new BasicNameValuePair(paramName,
										paramValue));
							}
						}
					} else {
						// Any other value, null included, is sent as its String.valueOf text, so a
						// null value is sent as "null".
						paramValue = String.valueOf(params.get(paramName));
						_sbposturl.append(paramName + "=" + paramValue).append(
								"&");
						if (paramValue != null) {
							pairs.add(new BasicNameValuePair(paramName,
									paramValue));
						}
					}
				}
				// Form fields are URL-encoded in the given charset.
				entity = new UrlEncodedFormEntity(pairs, charset);
			}
			// The template path runs only after params are converted and Referer is removed. The
			// template receives the url and the entity, which is null when params is null.
			if (httpTemplate != null) {
				return httpTemplate.post(url, null, null, entity);
			}
			method.setEntity(entity);
			logger.debug("readHtml4Post url: " + _sbposturl.toString());
			HttpResponse rsp = httpClient.execute(method);
			byte[] responseBody = IOUtils.toByteArray(rsp.getEntity()
					.getContent());
			// The response is decoded in DEFAULT_ENCODING, not the charset argument.
			String html = new String(responseBody, DEFAULT_ENCODING).replaceAll(
					"\n\\s+", "\n").replaceFirst("^\\s+\n", "");

			if (rsp.getStatusLine().getStatusCode() != 200
					&& rsp.getStatusLine().getStatusCode() != 304) {
				throw new IOException("readHtml4Post error HttpStatus:"
						+ rsp.getStatusLine().getStatusCode() + " "
						+ rsp.getStatusLine().getReasonPhrase()
						+ "\n from url:" + _sbposturl.toString() + "\n"
						+ filterHtmlTag(html));
			} else if (html.indexOf("Servlet Exception") != -1) {
				throw new IOException("readHtml4Post Servlet Exception:"
						+ rsp.getStatusLine().getStatusCode() + " "
						+ rsp.getStatusLine().getReasonPhrase()
						+ "\n from url:" + _sbposturl.toString() + "\n"
						+ filterHtmlTag(html));
			} else {
				return html;
			}
		} finally {
			method.abort();
		}
	}

	/**
	 * Sends params as multipart/form-data on a client built for this call alone. Referer handling
	 * and removal match readHtml4Post.
	 */
	public static String uploadMultipartPost(String url, String[] proxyConfig,
			Map<String, Object> params, String charset, int timeout, int retry)
			throws IOException {
		if (proxyConfig != null && proxyConfig.length != 4) {
			throw new IOException("proxy config error");
		}
		HttpClient singleClient = genSingleHttpClient(proxyConfig, charset,
				timeout, retry);
		HttpPost method = null;
		try {
			method = new HttpPost(url);
			method.addHeader(new BasicHeader(REFERER_KEY,
					(params != null) ? stringValue((String) params
							.get(REFERER_KEY), DEFAULT_REFERER_VALUE)
							: DEFAULT_REFERER_VALUE));

			StringBuffer _sbposturl = new StringBuffer(url).append("?");

			if (params != null) {
				params.remove(REFERER_KEY);
				MultipartEntity entity = new MultipartEntity();
				// String parts are encoded in the charset given, as the client's own settings are.
				Charset partCharset = Charset.forName(stringValue(charset, DEFAULT_ENCODING));
				Iterator<String> paramKeys = params.keySet().iterator();
				while (paramKeys.hasNext()) {
					String paramName = paramKeys.next();
					String paramValue = null;
					if (params.get(paramName) instanceof String[]) {
						String[] pss = (String[]) params
								.get(paramName);
						// A null array entry is skipped without adding anything.
						if (pss == null)
							continue;
						for (String ps : pss) {
							paramValue = ps;
							_sbposturl.append(paramName + "=" + paramValue)
									.append("&");
							if (paramValue != null) {
								entity.addPart(new FormBodyPart(paramName,
										new StringBody(paramValue, partCharset)));
							}
						}
					} else if (params.get(paramName) instanceof File[]) {
						// Each File becomes a file part under the same field name; the logged
						// string shows only its file name.
						File[] pff = (File[]) params.get(paramName);
						if (pff == null)
							continue;
						for (File pf : pff) {
							paramValue = pf.getName();
							_sbposturl.append(paramName + "=" + paramValue)
									.append("&");
							if (pf != null) {
								entity.addPart(new FormBodyPart(paramName,
										new FileBody(pf)));
							}
						}
					} else {
						// Other values become text parts holding their String.valueOf text.
						paramValue = String.valueOf(params.get(paramName));
						_sbposturl.append(paramName + "=" + paramValue).append(
								"&");
						if (paramValue != null) {
							entity.addPart(new FormBodyPart(paramName,
									new StringBody(paramValue, partCharset)));
						}
					}
				}
				// The entity is set only when params is non-null; otherwise the POST has no body.
				method.setEntity(entity);
			}

			logger.debug("uploadMultipartPost url: " + _sbposturl.toString());
			HttpResponse rsp = singleClient.execute(method);
			byte[] responseBody = IOUtils.toByteArray(rsp.getEntity()
					.getContent());
			// The response is decoded in DEFAULT_ENCODING whatever charset was passed.
			String html = new String(responseBody, DEFAULT_ENCODING).replaceAll("\n\\s+", "\n")
			.replaceFirst("^\\s+\n", "");

			if (rsp.getStatusLine().getStatusCode() != 200
					&& rsp.getStatusLine().getStatusCode() != 304) {
				throw new IOException("uploadMultipartPost error HttpStatus:"
						+ rsp.getStatusLine().getStatusCode() + " "
						+ rsp.getStatusLine().getReasonPhrase()
						+ "\n from url:" + _sbposturl.toString() + "\n"
						+ filterHtmlTag(html));
			} else if (html.indexOf("Servlet Exception") != -1) {
				throw new IOException("uploadMultipartPost Servlet Exception:"
						+ rsp.getStatusLine().getStatusCode() + " "
						+ rsp.getStatusLine().getReasonPhrase()
						+ "\n from url:" + _sbposturl.toString() + "\n"
						+ filterHtmlTag(html));
			} else {
				return html;
			}
		} finally {
			// method is still null if HttpPost rejected the url, so the null check avoids an
			// exception inside finally.
			if (method != null)
				method.abort();
		}
	}

	/**
	 * Turns an error page into readable text for exception messages; null input gives "".
	 */
	private static String filterHtmlTag(String text) {
		if (text == null)
			return "";
		// Keeps only the contents of the last <pre> block when there is one, then strips script
		// and style blocks, tags, the doctype and &nbsp;. For example, "<html><pre>Error
		// 500</pre></html>" becomes "Error 500".
		Matcher m = Pattern.compile("(?i)<pre\\s*>([\\s\\S]*?)</pre\\s*>")
				.matcher(text);
		if (m.find(0)) {
			text = text.replaceAll(
					"(?si).*<pre\\s*>([\\s\\S]*?)</pre\\s*>.*", "$1");
		}
		text = text.replaceAll("(?si)<\\s*\\bscript\\b(.*?)>(.*?)</script>",
				"").replaceAll("(?si)<\\s*\\bstyle\\b(.*?)>(.*?)</style>", "")
				.replaceAll("(?s)<\\s*[\\w|/][^>]*>", "").replaceAll(
						"<\\!DOCTYPE\\s+[^>]*>", "").replaceAll("&nbsp;", " ")
				.replaceAll("\n\\s+", "\n").replaceFirst("^\\s+\n", "");
		return text;
	}

	/**
	 * Returns def for null, empty or whitespace-only input, and otherwise the trimmed value, so "
	 * GBK " gives "GBK".
	 */
	private static String stringValue(String v, String def) {
		if (StringUtils.isBlank(v)) {
			return def;
		}
		return v.trim();
	}

	/**
	 * Takes effect only if called before getHttpTemplate first builds the template; the value is
	 * cast to int there.
	 */
	public static void setConnectTimeout(long connectTimeout) {
		Intf.connectTimeout = connectTimeout;
	}

	/**
	 * Takes effect only if called before getHttpTemplate first builds the template.
	 */
	public static void setTotalConnectionCount(int totalConnectionCount) {
		Intf.totalConnectionCount = totalConnectionCount;
	}

	/**
	 * Read timeout for the template, with the same before-first-build rule; the value is cast to
	 * int there.
	 */
	public static void setSoTimeout(long soTimeout) {
		Intf.soTimeout = soTimeout;
	}

	/**
	 * Client URI given to the template when it is built; it is not used by the direct HttpClient
	 * requests, which send DEFAULT_REFERER_VALUE.
	 */
	public static void setReferer(String referer) {
		Intf.referer = referer;
	}

	/**
	 * Builds the template at most once, and only when a JNDI route exists; otherwise it returns
	 * null. The check inside the lock stops a second thread from rebuilding after the first has
	 * finished. After the first attempt, the method returns whatever the field holds, including a
	 * template set later by setHttpTemplate.
	 */
	public static SimpleHttpTemplate getHttpTemplate() {
		if (httpTemplate == null && !defaultTemplateInited) {
			synchronized (Intf.class) {
				if (defaultTemplateInited)
					return httpTemplate;
				if (route != null) {
					httpTemplate = new SimpleHttpTemplate();
					httpTemplate.setClientUri(referer);
					httpTemplate.setConnectTimeout((int) connectTimeout);
					// Per-route connections are fixed at 150 rather than taken from a setter.
					httpTemplate.setMaxPerRoute(150);
					httpTemplate.setMaxTotalConnections(totalConnectionCount);
					httpTemplate.setReadTimeout((int) soTimeout);
					httpTemplate.setRoute(route);
					// init runs last, after every setting and the route are in place.
					httpTemplate.init();
				}
				defaultTemplateInited = true;
				return httpTemplate;
			}
		}
		return httpTemplate;
	}

	/**
	 * Replaces the template used by readHtml4Get and readHtml4Post; passing null sends those calls
	 * back to the HttpClient path.
	 */
	public static void setHttpTemplate(SimpleHttpTemplate sht) {
		httpTemplate = sht;
	}

	/**
	 * Returns the JNDI route, or null when the lookup at class load failed.
	 */
	public final static Route getRoute() {
		return route;
	}
}
