/*
 * Stand-in (not the real authorization service): roles, functions, ACL items and administrators of
 * an application, kept in tables of the DataSource that init receives (created when absent, seeded
 * with one administrator, the directory's user 1 "admin", who is also given the role 管理员 so that
 * he is an application user, and a few functions), and the signed-in user on the HttpSession
 * (attribute "_user_").
 */
package cn.melneria.security.authorization;

import cn.melneria.security.authentication.Client;
import cn.melneria.security.authentication.UserInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

public class Facade {
	public static final String SESSION_USER = "_user_";
	/** The seeded administrator: user 1 of the user directory. */
	public static final long ADMIN_ID = 1;

	private static final String[] TABLES = {
			"CREATE TABLE IF NOT EXISTS sec_role (id INT AUTO_INCREMENT PRIMARY KEY, application VARCHAR(64) NOT NULL,"
					+ " name VARCHAR(100), description VARCHAR(255), role_rank INT NOT NULL DEFAULT 0)",
			"CREATE TABLE IF NOT EXISTS sec_function (id INT AUTO_INCREMENT PRIMARY KEY, application VARCHAR(64) NOT NULL,"
					+ " name VARCHAR(100))",
			"CREATE TABLE IF NOT EXISTS sec_role_function (role_id INT NOT NULL, function_id INT NOT NULL,"
					+ " PRIMARY KEY (role_id, function_id))",
			"CREATE TABLE IF NOT EXISTS sec_acl (role_id INT NOT NULL, user_id BIGINT NOT NULL, PRIMARY KEY (role_id, user_id))",
			"CREATE TABLE IF NOT EXISTS sec_admin (user_id BIGINT PRIMARY KEY)" };

	private static final String[] FUNCTIONS = { "搜索词统计", "最热搜索词", "上升最快搜索词", "权限管理" };

	private static final String ACL_SELECT = "SELECT a.role_id, r.name, a.user_id FROM sec_acl a"
			+ " JOIN sec_role r ON r.id = a.role_id WHERE r.application = ?";

	private static volatile String application;
	private static volatile DataSource dataSource;

	private interface Row<T> {
		T map(ResultSet rs) throws SQLException;
	}

	public static void init(String app, DataSource ds) {
		application = app;
		dataSource = ds;
		for (String sql : TABLES) {
			update(sql);
		}
		if (count("SELECT COUNT(*) FROM sec_admin") == 0) {
			update("INSERT INTO sec_admin (user_id) VALUES (?)", ADMIN_ID);
		}
		if (count("SELECT COUNT(*) FROM sec_function WHERE application = ?", app) == 0) {
			for (String f : FUNCTIONS) {
				update("INSERT INTO sec_function (application, name) VALUES (?, ?)", app, f);
			}
		}
		if (getRoles().isEmpty()) {
			Role role = new Role();
			role.setApplication(app);
			role.setName("管理员");
			role.setDescription("管理员");
			role.setRank(1);
			createRole(role);
			addACLItem(role.getId(), ADMIN_ID);
		}
	}

	public static String getApplication() {
		return application;
	}

	// ---- session ----

	public static void saveSession(String st, UserInfo user, HttpServletRequest req, HttpServletResponse rsp) {
		req.getSession().setAttribute(SESSION_USER, user);
	}

	public static UserInfo recognize(HttpServletRequest req) {
		HttpSession session = req.getSession(false);
		return session == null ? null : (UserInfo) session.getAttribute(SESSION_USER);
	}

	public static void clearSession(HttpServletRequest req, HttpServletResponse rsp) {
		HttpSession session = req.getSession(false);
		if (session != null) {
			session.removeAttribute(SESSION_USER);
		}
	}

	// ---- users ----

	public static boolean isAdmin(long userId) {
		return count("SELECT COUNT(*) FROM sec_admin WHERE user_id = ?", userId) > 0;
	}

	/** A user with an ACL item on a role of the application. */
	public static boolean isApplicationUser(long userId) {
		return count("SELECT COUNT(*) FROM sec_acl a JOIN sec_role r ON r.id = a.role_id"
				+ " WHERE r.application = ? AND a.user_id = ?", application, userId) > 0;
	}

	/** The directory users that have an ACL item in the application. */
	public static List<UserInfo> listUsersInApplication() {
		List<Long> ids = query("SELECT DISTINCT a.user_id FROM sec_acl a JOIN sec_role r ON r.id = a.role_id"
				+ " WHERE r.application = ? ORDER BY a.user_id", rs -> rs.getLong(1), application);
		List<UserInfo> users = new ArrayList<UserInfo>();
		for (Long id : ids) {
			UserInfo u = Client.getUser(String.valueOf(id));
			if (u != null) {
				users.add(u);
			}
		}
		return users;
	}

	// ---- roles ----

	public static void createRole(Role role) {
		try (Connection conn = dataSource.getConnection();
				PreparedStatement ps = conn.prepareStatement(
						"INSERT INTO sec_role (application, name, description, role_rank) VALUES (?, ?, ?, ?)",
						Statement.RETURN_GENERATED_KEYS)) {
			bind(ps, role.getApplication(), role.getName(), role.getDescription(), role.getRank());
			ps.executeUpdate();
			try (ResultSet rs = ps.getGeneratedKeys()) {
				rs.next();
				role.setId(rs.getInt(1));
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Role getRole(Integer id) {
		List<Role> roles = query("SELECT id, application, name, description, role_rank FROM sec_role WHERE id = ?",
				Facade::role, id);
		return roles.isEmpty() ? null : roles.get(0);
	}

	public static void updateRole(Role role) {
		update("UPDATE sec_role SET application = ?, name = ?, description = ?, role_rank = ? WHERE id = ?",
				role.getApplication(), role.getName(), role.getDescription(), role.getRank(), role.getId());
	}

	/** Removes the role with its ACL items and functions. */
	public static void removeRole(Integer id) {
		update("DELETE FROM sec_acl WHERE role_id = ?", id);
		update("DELETE FROM sec_role_function WHERE role_id = ?", id);
		update("DELETE FROM sec_role WHERE id = ?", id);
	}

	/** The roles of the application, by rank. */
	public static List<Role> getRoles() {
		return query("SELECT id, application, name, description, role_rank FROM sec_role WHERE application = ?"
				+ " ORDER BY role_rank, id", Facade::role, application);
	}

	private static Role role(ResultSet rs) throws SQLException {
		Role r = new Role();
		r.setId(rs.getInt(1));
		r.setApplication(rs.getString(2));
		r.setName(rs.getString(3));
		r.setDescription(rs.getString(4));
		r.setRank(rs.getInt(5));
		return r;
	}

	// ---- ACL items: maps of roleId, roleName, userId, account, name ----

	/** Throws when the user already has the role. */
	public static void addACLItem(Integer roleId, Long userId) {
		update("INSERT INTO sec_acl (role_id, user_id) VALUES (?, ?)", roleId, userId);
	}

	public static void removeACLItem(Integer roleId, Long userId) {
		update("DELETE FROM sec_acl WHERE role_id = ? AND user_id = ?", roleId, userId);
	}

	/** Every ACL item of the application. */
	public static List<Map<String, Object>> listACLOfRoot() {
		return query(ACL_SELECT + " ORDER BY a.user_id, r.role_rank", Facade::aclItem, application);
	}

	public static List<Map<String, Object>> listACLOfUser(long userId) {
		return query(ACL_SELECT + " AND a.user_id = ? ORDER BY r.role_rank", Facade::aclItem, application, userId);
	}

	private static Map<String, Object> aclItem(ResultSet rs) throws SQLException {
		Map<String, Object> item = new LinkedHashMap<String, Object>();
		item.put("roleId", rs.getInt(1));
		item.put("roleName", rs.getString(2));
		item.put("userId", rs.getLong(3));
		UserInfo u = Client.getUser(String.valueOf(rs.getLong(3)));
		item.put("account", u == null ? null : u.getAccount());
		item.put("name", u == null ? null : u.getName());
		return item;
	}

	// ---- functions ----

	public static List<Function> getFunctions() {
		return query("SELECT id, name FROM sec_function WHERE application = ? ORDER BY id",
				rs -> new Function(rs.getInt(1), rs.getString(2)), application);
	}

	public static List<Function> listFunntionsInRole(Integer roleId) {
		return query("SELECT f.id, f.name FROM sec_role_function rf JOIN sec_function f ON f.id = rf.function_id"
				+ " WHERE rf.role_id = ? ORDER BY f.id", rs -> new Function(rs.getInt(1), rs.getString(2)), roleId);
	}

	public static void addFunctionToRole(Integer roleId, int functionId) {
		update("INSERT INTO sec_role_function (role_id, function_id) VALUES (?, ?)", roleId, functionId);
	}

	public static void removeFunctionFromRole(Integer roleId, int functionId) {
		update("DELETE FROM sec_role_function WHERE role_id = ? AND function_id = ?", roleId, functionId);
	}

	// ---- JDBC ----

	private static void bind(PreparedStatement ps, Object... params) throws SQLException {
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
	}

	private static int update(String sql, Object... params) {
		try (Connection conn = dataSource.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			bind(ps, params);
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	private static <T> List<T> query(String sql, Row<T> row, Object... params) {
		try (Connection conn = dataSource.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			bind(ps, params);
			List<T> list = new ArrayList<T>();
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					list.add(row.map(rs));
				}
			}
			return list;
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	private static long count(String sql, Object... params) {
		return query(sql, rs -> rs.getLong(1), params).get(0);
	}
}
