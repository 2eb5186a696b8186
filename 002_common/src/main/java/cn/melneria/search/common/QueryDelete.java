/*
 * Holds one delete query string, set only by the constructor.
 */
package cn.melneria.search.common;

public class QueryDelete {

	private String query;

	public QueryDelete(String query) {
		this.query = query;
	}

	public String getQuery() {
		return query;
	}
}
