/*
 * Stand-in for the outside library's route (cn.melneria.r.route.Route), which cannot be had.
 * The callers only pass it to SimpleHttpTemplate.setRoute; here it names the proxy (or none)
 * through which the template sends its requests.
 */
package cn.melneria.r.route;

import org.apache.http.HttpHost;

public class Route {

	private final HttpHost proxy;

	/** Requests go straight to their target. */
	public Route() {
		this(null);
	}

	/** Requests go through the given proxy. */
	public Route(HttpHost proxy) {
		this.proxy = proxy;
	}

	/** The proxy of this route, or null for a direct connection. */
	public HttpHost getProxy() {
		return proxy;
	}
}
