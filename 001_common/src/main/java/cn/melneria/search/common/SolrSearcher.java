/*
 * Runs SolrJ queries against the named indexes of one server. It keeps one HttpSolrServer per
 * index name, made on first use with the searcher's timeouts and then shared by later calls from
 * any thread. searchAs wraps the response in SolrQueryResult and turns SolrServerException into
 * IOException. shutdown closes every cached client and empties the cache.
 */
package cn.melneria.search.common;

import cn.melneria.search.common.query.SolrQueryResult;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrServer;

/**
 * Searches the indexes of one Solr server over HTTP: index "x" is served at serverUrl + "/x".
 */
public class SolrSearcher {

	private final String serverUrl;
	private final int connectTimeout;
	private final int soTimeout;
	private final ConcurrentMap<String, HttpSolrServer> servers = new ConcurrentHashMap<String, HttpSolrServer>();

	public SolrSearcher(String serverUrl, int connectTimeout, int soTimeout) {
		this.serverUrl = serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length() - 1) : serverUrl;
		this.connectTimeout = connectTimeout;
		this.soTimeout = soTimeout;
	}

	public SolrQueryResult searchAs(String index, SolrQuery q) throws IOException {
		try {
			return new SolrQueryResult(getServer(index).query(q));
		} catch (SolrServerException e) {
			throw new IOException("search on index " + index + " failed", e);
		}
	}

	private HttpSolrServer getServer(String index) {
		HttpSolrServer server = servers.get(index);
		if (server == null) {
			server = new HttpSolrServer(serverUrl + "/" + index);
			server.setConnectionTimeout(connectTimeout);
			server.setSoTimeout(soTimeout);
			// Two threads may build a client for the same index at once: putIfAbsent keeps
			// whichever was stored first, and the other thread shuts its own copy down and uses
			// the stored one.
			HttpSolrServer old = servers.putIfAbsent(index, server);
			if (old != null) {
				server.shutdown();
				server = old;
			}
		}
		return server;
	}

	public void shutdown() {
		for (HttpSolrServer server : servers.values()) {
			server.shutdown();
		}
		servers.clear();
	}
}
