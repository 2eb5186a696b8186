/*
 * Runs the admin sign-in, index and authority controllers through MockMvc against the real Spring
 * context and database. signIn posts an account to checkAuth.do and returns the session only when
 * a user was stored under _user_, and most tests start from it. Roles made by newRole are recorded
 * in a shared list and removed after each test by removeRoles. Tests that need a user to be an
 * application user give that user an ACL item on such a role first. Rows written straight to the
 * database are undone in finally blocks, so the next test sees the seeded data unchanged.
 */
package cn.melneria.search.ks.admin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import cn.melneria.security.authentication.UserInfo;
import cn.melneria.security.authorization.Facade;
import cn.melneria.security.authorization.Function;
import cn.melneria.security.authorization.Role;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The sign-in and authority screens through the app's own Spring config, on the MariaDB of db.url.
 * Users of the stand-in directory: 1 admin (seeded administrator and application user),
 * 2 zhangsan, 3 lisi and 4 wangwu (area 2, department 3); 4 never gets a role here.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration("file:src/main/webapp/WEB-INF/admin-servlet.xml")
public class AdminWebTest {
	@Autowired
	private WebApplicationContext wac;
	@Autowired
	private DataSource dataSource;
	/**
	 * A new MockMvc is built before every test from the shared context, so no request state
	 * carries over between tests.
	 */
	private MockMvc mvc;
	/**
	 * Ids of roles created in the current test, including roles created through the controller, so
	 * that removeRoles deletes them even when an assertion fails part way.
	 */
	private final List<Integer> roles = new ArrayList<Integer>();

	@Before
	public void setUp() {
		mvc = MockMvcBuilders.webAppContextSetup(wac).build();
	}

	@After
	public void removeRoles() {
		for (Integer id : roles) {
			Facade.removeRole(id);
		}
	}

	private int newRole() {
		Role role = new Role();
		// The nanoTime suffix keeps role names unique across tests and runs. Rank 9 is an
		// arbitrary valid rank.
		role.setName("test-" + System.nanoTime());
		role.setRank(9);
		role.setApplication(Facade.getApplication());
		Facade.createRole(role);
		roles.add(role.getId());
		return role.getId();
	}

	private MvcResult call(RequestBuilder rb) throws Exception {
		return mvc.perform(rb).andReturn();
	}

	/** Signs in through checkAuth.do; the session, or null when none was saved. */
	private MockHttpSession signIn(String account) throws Exception {
		MvcResult r = call(post("/admin/checkAuth.do").param("account", account));
		// getSession(false) returns null instead of creating a session, so a refused sign-in
		// returns null rather than an empty session.
		MockHttpSession s = (MockHttpSession) r.getRequest().getSession(false);
		// The redirect must agree with the outcome: index.do when a user was stored in the
		// session, login.do otherwise.
		assertEquals(s != null && s.getAttribute("_user_") != null ? "index.do" : "login.do",
				r.getResponse().getRedirectedUrl());
		return s;
	}

	private Object attr(MvcResult r, String name) {
		return r.getRequest().getAttribute(name);
	}

	private String view(MvcResult r) {
		return r.getModelAndView().getViewName();
	}

	@Test
	public void signIn() throws Exception {
		MvcResult r = call(get("/admin/login.do"));
		assertEquals("login", view(r));
		assertEquals("checkAuth.do", attr(r, "loginUrl"));
		assertEquals("yisou", attr(r, "loginApp"));
		assertEquals("http://localhost/admin/checkAuth.do", attr(r, "callback"));

		MockHttpSession admin = signIn("admin");
		assertEquals(1L, ((UserInfo) admin.getAttribute("_user_")).getId());
		// A user who is already signed in and asks for the login page is sent on to the index.
		assertEquals("/admin/index.do", call(get("/admin/login.do").session(admin)).getResponse().getRedirectedUrl());
		r = call(get("/admin/logout.do").session(admin));
		assertEquals("/admin/login.do", r.getResponse().getRedirectedUrl());
		assertTrue(admin.isInvalid());

		// An unknown account is refused. wangwu (user 4) is known but holds no role and is not an
		// administrator, so the first attempt fails.
		assertNull(signIn("nobody"));
		// neither an application user nor an administrator, then an administrator only
		assertNull(signIn("wangwu"));
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		// A sec_admin row alone makes user 4 an administrator and lets the sign-in through. The
		// finally block removes the row so other tests still see wangwu with no rights.
		jdbc.update("INSERT INTO sec_admin (user_id) VALUES (4)");
		try {
			assertNotNull(signIn("wangwu"));
		} finally {
			jdbc.update("DELETE FROM sec_admin WHERE user_id = 4");
		}
	}

	@Test
	public void indexShowsSiteAndBasePath() throws Exception {
		// A full URL is used so the test can check that basePath is built from the request's
		// scheme, host and port, here including :8080.
		MvcResult r = call(get("http://search.pcauto.example:8080/admin/index.do"));
		assertEquals("index", view(r));
		assertEquals("汽车网", attr(r, "appName"));
		assertEquals("http://search.pcauto.example:8080", attr(r, "basePath"));
	}

	@Test
	public void userListShowsApplicationUsers() throws Exception {
		// The ACL item makes user 3 an application user. User 1 is already one, and user 4 must
		// stay out of the list.
		Facade.addACLItem(newRole(), 3L);
		MvcResult r = call(get("/admin/authority/user-list.do").session(signIn("admin")));
		assertEquals("authority/user-list", view(r));
		List<Long> ids = new ArrayList<Long>();
		for (Object u : (List<?>) attr(r, "USER_LIST")) {
			ids.add(((UserInfo) u).getId());
		}
		assertTrue(ids.toString(), ids.contains(1L) && ids.contains(3L) && !ids.contains(4L));
	}

	@Test
	public void roleListCreatesUpdatesAndDeletes() throws Exception {
		MockHttpSession admin = signIn("admin");
		String name = "test-" + System.nanoTime();
		// Creating a role goes back to the role list. The new role is then found by its unique
		// name to get its id and rank.
		MvcResult r = call(post("/admin/authority/role-list.do").session(admin)
				.param("method", "create").param("name", name).param("description", "d").param("rank", "5"));
		assertEquals("authority/role-list", view(r));
		Role role = findRole(r, name);
		roles.add(role.getId());
		assertEquals(5, role.getRank());

		// An update with the same id changes the name, description and rank. The role is looked up
		// again under its new name.
		r = call(post("/admin/authority/role-list.do").session(admin).param("method", "update")
				.param("id", "" + role.getId()).param("name", name + "x").param("description", "e").param("rank", "6"));
		role = findRole(r, name + "x");
		assertEquals("e", role.getDescription());
		assertEquals(6, role.getRank());

		r = call(post("/admin/authority/role-list.do").session(admin).param("method", "delete").param("id", "" + role.getId()));
		assertNull(findRole(r, name + "x"));

		try {
			// Without rank, parsing the parameter fails. MockMvc passes the exception on wrapped,
			// so the test checks the cause rather than the exception itself.
			call(post("/admin/authority/role-list.do").session(admin).param("method", "create").param("name", name));
			fail("a missing rank");
		} catch (Exception e) {
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof NumberFormatException);
		}
		// The failed create must leave no role with that name behind.
		assertNull(findRole(call(get("/admin/authority/role-list.do").session(admin)), name));
	}

	/**
	 * Returns the first role in the request's ROLE_LIST whose name matches, or null when there is
	 * none.
	 */
	private static Role findRole(MvcResult r, String name) {
		for (Object o : (List<?>) r.getRequest().getAttribute("ROLE_LIST")) {
			if (name.equals(((Role) o).getName())) {
				return (Role) o;
			}
		}
		return null;
	}

	@Test
	public void selUserByAccountAndByAreaAndDepartment() throws Exception {
		MockHttpSession admin = signIn("admin");
		// The account parameter matches part of an account: "zhang" finds zhangsan (user 2) but
		// not lisi. The HTML holds a user.do link per user.
		MvcResult r = call(get("/admin/authority/sel-user.do").session(admin).param("account", "zhang"));
		assertEquals("authority/getUserList", view(r));
		String html = (String) attr(r, "html");
		assertTrue(html, html.contains("user.do?userId=2") && html.contains("zhangsan") && !html.contains("lisi"));

		// Filtering by area 2 and department 3 returns lisi and wangwu only.
		html = (String) attr(call(get("/admin/authority/sel-user.do").session(admin)
				.param("areaId", "2").param("departmentId", "3")), "html");
		assertTrue(html, html.contains("lisi") && html.contains("wangwu") && !html.contains("zhangsan"));
	}

	@Test
	public void acl1AddsRefusesDuplicateAndDeletes() throws Exception {
		MockHttpSession admin = signIn("admin");
		String roleId = "" + newRole();
		// The first create adds the ACL item, and through it makes user 3 an application user.
		MvcResult r = call(post("/admin/authority/acl1.do").session(admin)
				.param("method", "create").param("roleId", roleId).param("userId", "3"));
		assertEquals("authority/acl1", view(r));
		assertTrue(hasItem(r, roleId, 3));
		assertTrue(Facade.isApplicationUser(3));

		// The same role and user again is refused with a message view instead of a second item.
		r = call(post("/admin/authority/acl1.do").session(admin)
				.param("method", "create").param("roleId", roleId).param("userId", "3"));
		assertEquals("authority/message", view(r));
		assertEquals("ACL项重复，用户已经有权限！", attr(r, "message"));

		// The delete is sent as a GET with method=del.
		r = call(get("/admin/authority/acl1.do").session(admin).param("method", "del").param("roleId", roleId).param("userId", "3"));
		assertFalse(hasItem(r, roleId, 3));
	}

	private static boolean hasItem(MvcResult r, String roleId, long userId) {
		for (Object o : (List<?>) r.getRequest().getAttribute("ACL")) {
			Map<?, ?> item = (Map<?, ?>) o;
			// The roleId of an item is compared as text. The userId must equal a Long, so an item
			// holding an Integer 3 would not match.
			if (roleId.equals("" + item.get("roleId")) && Long.valueOf(userId).equals(item.get("userId"))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void userShowsOneUsersAcl() throws Exception {
		MockHttpSession admin = signIn("admin");
		int roleId = newRole();
		Facade.addACLItem(roleId, 3L);
		MvcResult r = call(get("/admin/authority/user.do").session(admin).param("userId", "3"));
		assertEquals("authority/user", view(r));
		assertEquals("lisi", ((UserInfo) attr(r, "user")).getAccount());
		// The role is new, so user 3's single ACL item is the one just added.
		assertEquals(1, ((List<?>) attr(r, "ACL")).size());
		assertTrue(hasItem(r, "" + roleId, 3));

		r = call(get("/admin/authority/user.do").session(admin));
		assertEquals("authority/message", view(r));
		assertEquals("userId参数没指定！", attr(r, "message"));
	}

	@Test
	public void roleFunctionSaveAddsCheckedAndRemovesUnchecked() throws Exception {
		MockHttpSession admin = signIn("admin");
		String roleId = "" + newRole();
		// The test needs at least three functions to exist.
		List<Function> all = Facade.getFunctions();
		String f0 = "" + all.get(0).getId(), f1 = "" + all.get(1).getId(), f2 = "" + all.get(2).getId();
		// The first save grants f0 and f1. The second, with f1 and f2, must drop f0 and add f2,
		// and ROLE_FUNCTION lists them in that order.
		call(post("/admin/authority/role-function.do").session(admin).param("method", "save")
				.param("roleId", roleId).param("selRight", f0, f1));
		MvcResult r = call(post("/admin/authority/role-function.do").session(admin).param("method", "save")
				.param("roleId", roleId).param("selRight", f1, f2));
		assertEquals("authority/role-function", view(r));
		assertEquals("[" + f1 + ", " + f2 + "]", ids(attr(r, "ROLE_FUNCTION")));
		// A save with no selRight at all removes every function from the role.
		r = call(post("/admin/authority/role-function.do").session(admin).param("method", "save").param("roleId", roleId));
		assertEquals("[]", ids(attr(r, "ROLE_FUNCTION")));
	}

	private static String ids(Object functions) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Object f : (List<?>) functions) {
			ids.add(((Function) f).getId());
		}
		return ids.toString();
	}

	@Test
	public void authorityScreensRefuseNonAdministrator() throws Exception {
		// zhangsan (user 2) gets a role so the sign-in succeeds. Being an application user must
		// still not open any of the authority pages.
		Facade.addACLItem(newRole(), 2L);
		MockHttpSession user = signIn("zhangsan");
		assertNotNull(user);
		for (String page : new String[] { "user-list.do", "role-list.do", "sel-user.do", "acl1.do",
				"user.do?userId=1", "role-function.do" }) {
			MvcResult r = call(get("/admin/authority/" + page).session(user));
			assertEquals(page, "authority/message", view(r));
			assertEquals(page, AuthorityController.MSG_NO_AUTHORITY, attr(r, "message"));
		}
	}
}
