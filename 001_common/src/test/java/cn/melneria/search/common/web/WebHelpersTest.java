/*
 * Tests small web helpers with Spring's servlet mocks. IndexFilter forwards root requests to an
 * index page, ErrorFilter rethrows the innermost cause of nested exceptions, IntegerEditor parses
 * text, and EnvUtils keeps one Env per thread.
 */
package cn.melneria.search.common.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.util.NestedServletException;

public class WebHelpersTest {

	/**
	 * Builds a GET request whose URI already includes the context path, as a container would pass
	 * it.
	 */
	private static MockHttpServletRequest request(String context, String uri) {
		MockHttpServletRequest req = new MockHttpServletRequest("GET", uri);
		req.setContextPath(context);
		return req;
	}

	@Test
	public void indexFilterForwardsRootToIndexPage() throws Exception {
		IndexFilter filter = new IndexFilter();
		filter.init(new MockFilterConfig());
		// The context path counts as root both with and without a trailing slash. A forwarded
		// request never reaches the chain, so the chain's request stays null.
		for (String uri : new String[] { "/app/", "/app" }) {
			MockHttpServletResponse rsp = new MockHttpServletResponse();
			MockFilterChain chain = new MockFilterChain();
			filter.doFilter(request("/app", uri), rsp, chain);
			assertEquals("index.shtml", rsp.getForwardedUrl());
			assertNull(chain.getRequest());
		}
		MockFilterConfig config = new MockFilterConfig();
		// The indexPage init parameter replaces the default index.shtml, and calling init again
		// reconfigures the same filter.
		config.addInitParameter("indexPage", "/admin/index.do");
		filter.init(config);
		MockHttpServletResponse rsp = new MockHttpServletResponse();
		filter.doFilter(request("", "/"), rsp, new MockFilterChain());
		assertEquals("/admin/index.do", rsp.getForwardedUrl());
		MockFilterChain chain = new MockFilterChain();
		rsp = new MockHttpServletResponse();
		// Any path below the context goes on down the chain unchanged.
		filter.doFilter(request("/app", "/app/x.do"), rsp, chain);
		assertNull(rsp.getForwardedUrl());
		assertNotNull(chain.getRequest());
	}

	@Test
	public void errorFilterRethrowsTheUnwrappedCause() throws Exception {
		final IllegalStateException cause = new IllegalStateException("inner");
		FilterChain chain = new FilterChain() {
			public void doFilter(ServletRequest req, ServletResponse rsp) throws IOException, ServletException {
				// The cause is wrapped twice, first in InvocationTargetException and then in
				// NestedServletException. ErrorFilter must still throw a ServletException whose
				// cause is the innermost exception.
				throw new NestedServletException("outer", new InvocationTargetException(cause));
			}
		};
		try {
			new ErrorFilter().doFilter(request("", "/x"), new MockHttpServletResponse(), chain);
			fail();
		} catch (ServletException e) {
			assertSame(cause, e.getCause());
		}
	}

	@Test
	public void integerEditorParsesText() {
		IntegerEditor editor = new IntegerEditor();
		editor.setAsText("12");
		assertEquals(12, editor.getValue());
		// Empty text keeps the previous value, 12, while text that is not a number sets 0.
		editor.setAsText("");
		assertEquals(12, editor.getValue());
		editor.setAsText("abc");
		assertEquals(0, editor.getValue());
	}

	@Test
	public void envUtilsHoldsOneEnvPerThread() throws Exception {
		// getEnv(false) only looks up the current thread's Env and returns null when there is
		// none. getEnv() creates one on the first call and returns that same one afterwards.
		assertNull(EnvUtils.getEnv(false));
		final Env env = EnvUtils.getEnv();
		assertSame(env, EnvUtils.getEnv());
		final AtomicReference<Env> other = new AtomicReference<Env>();
		Thread t = new Thread() {
			public void run() {
				other.set(EnvUtils.getEnv());
			}
		};
		t.start();
		t.join();
		assertNotNull(other.get());
		// Another thread gets its own Env. removeEnv then clears the Env of the current thread.
		assertNotSame(env, other.get());
		EnvUtils.removeEnv();
		assertNull(EnvUtils.getEnv(false));
	}
}
