package cn.melneria.search.common.log;

import java.util.Date;

/**
 * One record of the search log: when, in which app, how many results, for which keyword.
 * Two records are equal when app and keyword are, so a map keyed by them groups one app's keyword.
 */
public class SearchLog {
	private Date searchTime;
	private String app;
	private int retCount;
	private String key;

	public SearchLog(Date searchTime, String app, int retCount, String key) {
		this.searchTime = searchTime;
		this.app = app;
		this.retCount = retCount;
		this.key = key;
	}

	public Date getSearchTime() {
		return searchTime;
	}

	public String getApp() {
		return app;
	}

	public int getRetCount() {
		return retCount;
	}

	public String getKey() {
		return key;
	}

	@Override
	public int hashCode() {
		return 31 * (app == null ? 0 : app.hashCode()) + (key == null ? 0 : key.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof SearchLog)) {
			return false;
		}
		SearchLog o = (SearchLog) obj;
		return (app == null ? o.app == null : app.equals(o.app)) && (key == null ? o.key == null : key.equals(o.key));
	}

	@Override
	public String toString() {
		return app + "_" + key;
	}
}
