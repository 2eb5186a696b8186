/*
 * Runs the admin login cycle against an external authentication client and an authorization
 * facade. At startup, init resolves the application name from JNDI, falling back to "yisou", then
 * initializes Facade with that name and the injected DataSource. login.do sends an already
 * recognized user to index.do; otherwise it clears the session and renders the login view with the
 * authentication URL, application name and a callback URL. That callback, checkAuth.do, admits
 * only application users or admins, saves the session and redirects to the index. logout.do clears
 * and invalidates the session.
 */
package cn.melneria.search.ks.admin.controller;

import cn.melneria.security.authentication.Client;
import cn.melneria.security.authentication.UserInfo;
import cn.melneria.security.authorization.Facade;

import java.io.IOException;

import javax.annotation.PostConstruct;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/admin")
public class AuthController{
	@Autowired
	private DataSource dataSource;
	@PostConstruct
	public void init(){
		Client.init();
		// A missing "java:comp/env" context or "app-name" entry raises NamingException, which
		// selects the default name below.
		InitialContext initCtx;
		Context envCtx;
		try {
			initCtx = new InitialContext();
			envCtx = (Context) initCtx.lookup("java:comp/env");
			Client.setApplication((String) envCtx.lookup("app-name"));
		} catch (NamingException e) {
			Client.setApplication("yisou");// 未配置app-name时默认使用yisou
		}
		// Called after both branches have set the application name, so Facade always receives the
		// JNDI value or the default.
		Facade.init(Client.getApplication(), dataSource);
	}
	@RequestMapping("/login.do")
	public String toLoginPage(HttpServletRequest req, HttpServletResponse rsp)
			throws ServletException, IOException {
		// 判断用户是否已登录,否则跳转到登录页面
		if (IndexController.checkLogin(req, rsp, null)) {
			// A null failRedirect makes checkLogin only report the result and never redirect, so
			// this method chooses the response itself.
			return "redirect:/admin/index.do";
		} else {
			Facade.clearSession(req, rsp);
			// 登录页面
			IndexController.getWhichSite(req);
			req.setAttribute("loginUrl", Client.getAuthenticationUrl());
			req.setAttribute("loginApp", Client.getApplication());
			// 用户在登录后返回的地址
			StringBuffer checkUrl = req.getRequestURL();
			String callbackUrl = checkUrl.toString().replace("/login.do",
					"/checkAuth.do");
			req.setAttribute("callback", callbackUrl);

			return "login";
		}
	}

	/* 服务端检查认证合法性-响应认证中心的重定向 */
	@RequestMapping("/checkAuth.do")
	public void checkAuth(HttpServletRequest req, HttpServletResponse rsp)
			throws IOException {
		// 可以据此决定最终登录后转向的页面
		UserInfo userInfo = Client.authResult(req);
		if (userInfo == null) {
			// 转向登录页面
			rsp.sendRedirect("login.do");
			return;
		}else if(!(Facade.isApplicationUser(userInfo.getId()) || Facade.isAdmin(userInfo.getId()))){
			// 既不属于该应用，也不是系统管理员
			rsp.sendRedirect("login.do");
			return;
		}

		String st = req.getParameter("st");
		// The "st" parameter from the authentication redirect is stored together with the user,
		// which lets later requests be recognized.
		Facade.saveSession(st, userInfo, req, rsp);

		rsp.sendRedirect("index.do");
	}

	/* 退出登录 */
	@RequestMapping("/logout.do")
	public String logout(HttpServletRequest req, HttpServletResponse rsp) {
		Facade.clearSession(req, rsp);
		// getSession() creates a session if none exists, so invalidate always has a session to act
		// on.
		HttpSession s = req.getSession();
		s.invalidate();
		return "redirect:/admin/login.do";
	}


	/**
	 * Standalone host-name check: for "search.site.example" the four-number pattern does not
	 * match, so only ".site.example" (text from the first dot) is printed.
	 */
	public static void main(String[] args) {
		String serverName = "search.site.example";
		if (serverName == null || "".equals(serverName))
			return;
		serverName = serverName.trim();
		if (serverName
				.matches("^\\d{1,3}.\\d{1,3}.\\d{1,3}.\\d{1,3}$")) {
			System.out.println(serverName);
		}
		int i = serverName.indexOf('.');
		System.out.println(i < 0 ? serverName : serverName.substring(i));

	}

}
