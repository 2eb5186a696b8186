package cn.melneria.search.common.web;

import javax.servlet.http.HttpServletRequest;

/**
 * What the current request's thread carries (see EnvUtils).
 */
public class Env {

	private HttpServletRequest request;

	public HttpServletRequest getRequest() {
		return request;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}
}
