/*
 * Stand-in (not the real sign-in service): a plain replacement of the sign-in service's client.
 * The user directory is the plain file security-users.txt on the class path, one user a line:
 * id, account, name, area id, department id, separated by tabs ('#' starts a comment line).
 * There is no sign-in server and no password: the sign-in page's form posts the account that signs
 * in ("account") straight to the application's callback, where authResult looks it up.
 */
package cn.melneria.security.authentication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class Client {
	public static final String DIRECTORY = "security-users.txt";

	/** Relative to the sign-in page: the application's callback checkAuth.do. */
	private static final String AUTHENTICATION_URL = "checkAuth.do";

	private static volatile Map<Long, UserInfo> users = new LinkedHashMap<Long, UserInfo>();
	private static volatile String application;

	/** Reads the user directory. */
	public static void init() {
		Map<Long, UserInfo> map = new LinkedHashMap<Long, UserInfo>();
		InputStream in = Client.class.getClassLoader().getResourceAsStream(DIRECTORY);
		if (in == null) {
			throw new IllegalStateException(DIRECTORY + " not found on the class path");
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] f = line.split("\t");
				UserInfo u = new UserInfo(Long.parseLong(f[0].trim()), f[1].trim(), f[2].trim(),
						Integer.parseInt(f[3].trim()), Integer.parseInt(f[4].trim()));
				map.put(u.getId(), u);
			}
			reader.close();
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + DIRECTORY, e);
		}
		users = map;
	}

	public static void setApplication(String app) {
		application = app;
	}

	public static String getApplication() {
		return application;
	}

	public static String getAuthenticationUrl() {
		return AUTHENTICATION_URL;
	}

	/** The directory user whose account the sign-in form sent, or null. */
	public static UserInfo authResult(HttpServletRequest req) {
		String account = req.getParameter("account");
		if (account == null) {
			return null;
		}
		for (UserInfo u : users.values()) {
			if (u.getAccount().equals(account.trim())) {
				return u;
			}
		}
		return null;
	}

	public static UserInfo getUser(String userId) {
		try {
			return users.get(Long.valueOf(userId.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Users whose account contains the given text. */
	public static String getUserListHtml(String account) {
		List<UserInfo> list = new ArrayList<UserInfo>();
		for (UserInfo u : users.values()) {
			if (u.getAccount().contains(account)) {
				list.add(u);
			}
		}
		return toHtml(list);
	}

	/** Users of an area and department; 0 stands for any. */
	public static String getUserListHtml(int areaId, int departmentId) {
		List<UserInfo> list = new ArrayList<UserInfo>();
		for (UserInfo u : users.values()) {
			if ((areaId == 0 || u.getAreaId() == areaId)
					&& (departmentId == 0 || u.getDepartmentId() == departmentId)) {
				list.add(u);
			}
		}
		return toHtml(list);
	}

	private static String toHtml(List<UserInfo> list) {
		StringBuilder sb = new StringBuilder("<table class=\"userList\">");
		sb.append("<tr><th>ID</th><th>帐号</th><th>姓名</th><th>地区</th><th>部门</th></tr>");
		for (UserInfo u : list) {
			sb.append("<tr><td>").append(u.getId()).append("</td><td><a href=\"user.jsp?userId=")
					.append(u.getId()).append("\">").append(u.getAccount())
					.append("</a></td><td>").append(u.getName()).append("</td><td>")
					.append(u.getAreaId()).append("</td><td>").append(u.getDepartmentId())
					.append("</td></tr>");
		}
		return sb.append("</table>").toString();
	}
}
