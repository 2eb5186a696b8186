package cn.melneria.search.common;

import cn.melneria.search.common.Configuration.ConfigConstant;

/**
 * The search frame of the application: one searcher on the configured Solr server.
 */
public class SearchFrame {

	private static final SearchFrame INSTANCE = new SearchFrame();

	private volatile SolrSearcher searcher;

	private SearchFrame() {
	}

	public static SearchFrame get() {
		return INSTANCE;
	}

	/**
	 * Reads solrServerUrl (required) and the timeouts in milliseconds, searchConnectTimeout
	 * (default 3000) and searchSoTimeout (default 10000).
	 */
	public synchronized void init(Configuration config) {
		if (searcher != null) {
			searcher.shutdown();
		}
		searcher = new SolrSearcher(config.require(ConfigConstant.SOLR_SERVER_URL),
				config.getIntConfig(ConfigConstant.SEARCH_CONNECT_TIMEOUT, 3000),
				config.getIntConfig(ConfigConstant.SEARCH_SOCKET_TIMEOUT, 10000));
	}

	public boolean isAvaliable() {
		return searcher != null;
	}

	public SolrSearcher getSearcher() {
		return searcher;
	}

	public synchronized void shutdown() {
		if (searcher != null) {
			searcher.shutdown();
			searcher = null;
		}
	}
}
