package cn.melneria.search.common.util;

import cn.melneria.search.common.query.SolrQueryResult;

import org.apache.solr.client.solrj.util.ClientUtils;

public class QueryUtil {

	/**
	 * Escapes the characters of the Solr query syntax (and whitespace) with a backslash.
	 */
	public static String escapeQStr(String s) {
		return ClientUtils.escapeQueryChars(s);
	}

	public static boolean isEmpty(SolrQueryResult result) {
		return result == null || result.getDocuments().isEmpty();
	}
}
