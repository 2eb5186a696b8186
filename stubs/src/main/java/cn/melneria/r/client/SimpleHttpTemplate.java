/*
 * Stand-in for the outside library's HTTP client template (cn.melneria.r.client.SimpleHttpTemplate),
 * which cannot be had: a pooled Apache HttpClient set up by the setters and init(), sending GET and
 * POST requests through the Route's proxy (if any) and handing the response to a ResponseExtractor.
 */
package cn.melneria.r.client;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

import cn.melneria.r.route.Route;

public class SimpleHttpTemplate {

	private String clientUri;
	private int connectTimeout = 10000;
	private int readTimeout = 10000;
	private int maxPerRoute = 2;
	private int maxTotalConnections = 20;
	private Route route;

	private CloseableHttpClient client;

	public void setClientUri(String clientUri) {
		this.clientUri = clientUri;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void setMaxPerRoute(int maxPerRoute) {
		this.maxPerRoute = maxPerRoute;
	}

	public void setMaxTotalConnections(int maxTotalConnections) {
		this.maxTotalConnections = maxTotalConnections;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	/** Builds the pooled client from the settings made so far. */
	public void init() {
		PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager();
		manager.setMaxTotal(maxTotalConnections);
		manager.setDefaultMaxPerRoute(maxPerRoute);
		RequestConfig.Builder config = RequestConfig.custom().setConnectTimeout(connectTimeout)
				.setSocketTimeout(readTimeout);
		if (route != null && route.getProxy() != null) {
			config.setProxy(route.getProxy());
		}
		client = HttpClientBuilder.create().setConnectionManager(manager)
				.setDefaultRequestConfig(config.build()).build();
	}

	public void shutdown() {
		try {
			if (client != null) {
				client.close();
			}
		} catch (IOException e) {
			// closing only
		}
	}

	public <T> T get(String url, String referer, ResponseExtractor<T> extractor) throws IOException {
		return execute(new HttpGet(url), referer, extractor);
	}

	public <T> T post(String url, String referer, ResponseExtractor<T> extractor, HttpEntity entity) throws IOException {
		HttpPost post = new HttpPost(url);
		if (entity != null) {
			post.setEntity(entity);
		}
		return execute(post, referer, extractor);
	}

	/**
	 * Without an extractor the body is returned as text (the caller takes it as its own type).
	 */
	@SuppressWarnings("unchecked")
	private <T> T execute(HttpRequestBase request, String referer, ResponseExtractor<T> extractor) throws IOException {
		if (client == null) {
			throw new IllegalStateException("SimpleHttpTemplate is not initialized");
		}
		String ref = referer != null ? referer : clientUri;
		if (ref != null) {
			request.setHeader(HttpHeaders.REFERER, ref);
		}
		CloseableHttpResponse response = client.execute(request);
		try {
			if (extractor == null) {
				return response.getEntity() == null ? null : (T) EntityUtils.toString(response.getEntity(), "UTF-8");
			}
			return extractor.extractData(response);
		} finally {
			EntityUtils.consumeQuietly(response.getEntity());
			response.close();
		}
	}
}
