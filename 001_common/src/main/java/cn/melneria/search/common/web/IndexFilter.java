/*
 * Forwards requests for the application root to a configured index page and passes every other
 * request down the chain. The root is judged after the context path is stripped from the request
 * URI.
 */
package cn.melneria.search.common.web;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class IndexFilter implements Filter {

	private static final String DEFAULT_INDEX_PAGE = "index.shtml";

	private String indexPage;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// Comes from the filter's init parameter "indexPage"; when it is missing or empty,
		// DEFAULT_INDEX_PAGE is used.
		String indexPage = filterConfig.getInitParameter("indexPage");
		if (StringUtils.isEmpty(indexPage)) {
			this.indexPage = DEFAULT_INDEX_PAGE;
		} else {
			this.indexPage = indexPage;
		}
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		if (!(request instanceof HttpServletRequest)) {
			chain.doFilter(request, response);
			return;
		}

		HttpServletRequest req = (HttpServletRequest) request;

		String uri = req.getRequestURI();
		String context = req.getContextPath();
		// For example, with context "/search", the URI "/search/" becomes "/" and is forwarded,
		// while "/search/list" becomes "/list" and continues down the chain.
		if (StringUtils.isNotEmpty(context) && StringUtils.isNotEmpty(uri) && uri.startsWith(context)) {
			uri = uri.substring(context.length());
		}
		if (StringUtils.isEmpty(uri) || "/".equals(uri)) {
			request.getRequestDispatcher(indexPage).forward(request, response);
		} else {
			chain.doFilter(request, response);
		}
	}

	@Override
	public void destroy() {

	}

}
