/*
 * Contract for judging whether a query string is spam and for recording spam queries, with a
 * shared default instance.
 */
package cn.melneria.search.common.query;

import javax.servlet.http.HttpServletRequest;

public interface SpamSearchFilter {

	SpamSearchFilter DEFAULT = TextSpamSearchFilter.getInstance();

	/*
	 * 通过关键词来判断是否为spam search
	 */
	boolean isSpamSearch(String q);

	boolean trainSpam(String q, HttpServletRequest request, long hits);

}
