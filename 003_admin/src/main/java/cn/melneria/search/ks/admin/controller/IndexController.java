/*
 * Renders the admin index and provides static request helpers used by the other admin controllers.
 * getWhichSite and setBasePath put the site display name and absolute base URL into request
 * attributes. setAppNameList builds an ordered channel map chosen by the client application name.
 * checkLogin recognizes the current user and, for application users, stores it under "__USER__"
 * for later handlers. All results reach views through request attributes.
 */
package cn.melneria.search.ks.admin.controller;

import cn.melneria.security.authentication.Client;
import cn.melneria.security.authentication.UserInfo;
import cn.melneria.security.authorization.Facade;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/admin")
public class IndexController {
	@RequestMapping("/index.do")
	public String toIndex(HttpServletRequest req, HttpServletResponse rsp)
			throws IOException {
		// 设置站点名称appName
		getWhichSite(req);

		// 设置相对路径的绝对路径，指向basePath
		setBasePath(req);

		return "index";
	}

	public static String getWhichSite(HttpServletRequest request) {
		String host = request.getServerName();
		String appName = "";
		// The first matching substring wins, in this order; a host matching none is shown as its
		// raw name.
		if ( host.contains("pconline") ){
			appName = "电脑网";
		}else if (host.contains("pcauto")) {
			appName =  "汽车网";
		}else if (host.contains("pcgames")) {
			appName =  "游戏网";
		}else if (host.contains("pclady")) {
			appName =  "时尚网";
		}else if (host.contains("pchouse")) {
			appName =  "家居网";
		}else if (host.contains("pcbaby")) {
			appName =  "亲子网";
		}else{
			appName = host;
		}
		request.setAttribute("appName", appName);
		return appName;
	}
	public static void setBasePath(HttpServletRequest request) throws MalformedURLException{
		URL u = new URL(request.getRequestURL().toString());
		String basePath = u.getProtocol() + "://" + u.getHost()
		+ ((u.getPort() == -1 || u.getPort() == u.getDefaultPort()) ? "": (":" + u.getPort()));
		String context = request.getContextPath();
		if (StringUtils.isNotEmpty(context) && !context.equals("/")) {
			basePath += context;
		}
		request.setAttribute("basePath", basePath);
	}
	public static void setAppNameList(HttpServletRequest request) {
		// LinkedHashMap keeps insertion order, so the view lists channels in the order they are
		// put.
		Map<String, String> appMap = new LinkedHashMap<String, String>();
		
		// Both names share one list. Any other name, including the "yisou" default from
		// AuthController, takes the final branch with its short keys.
		if ("auto_yisou".equals(Client.getApplication())
				||"pcauto-ks-new".equals(Client.getApplication())) {
			appMap.put("composite", "综合");
			appMap.put("cms", "文章");
			appMap.put("bbs", "论坛");
			appMap.put("autovideo", "视频");
		} else if ("lady_yisou".equals(Client.getApplication())) {
			appMap.put("composite", "综合");
			appMap.put("cms", "文章");
			appMap.put("price", "化妆品库");
			appMap.put("bbs", "论坛");
			appMap.put("ladyphotoes", "图片");
			appMap.put("ladyvideo", "视频");
			appMap.put("ladyblog", "晒客");
		} else if ("games_yisou".equals(Client.getApplication())) {
			appMap.put("composite", "综合");
			appMap.put("gamesproduct", "游戏");
			appMap.put("gamesanime", "动漫");
			appMap.put("gamescms", "文章");
			appMap.put("gamesdb", "数据库");
			appMap.put("gamesdownload", "下载");
			appMap.put("gamesbbs", "论坛");
			appMap.put("gamesphotoes", "图片");
			appMap.put("gamesvideo", "视频");
			appMap.put("gamesblog", "博客");
			appMap.put("gamesfk", "快问");
		} else if ("house_yisou".equals(Client.getApplication())) {
			appMap.put("composite", "综合");
			appMap.put("cms", "文章");
			appMap.put("bbs", "论坛");
			appMap.put("housephoto", "图片");
		} else {
			appMap.put("zh", "综合");
			appMap.put("cp", "产品");
			appMap.put("wz", "文章");
			appMap.put("lt", "论坛");
			appMap.put("xz", "下载");
			appMap.put("tp", "图片");
			appMap.put("sp", "视频");
			appMap.put("jcz", "聚超值");
			appMap.put("es", "二手");
			appMap.put("kzdyy", "快问");
		}
		request.setAttribute("appNameList", appMap);
	}

	public static boolean checkLogin(HttpServletRequest request,
			HttpServletResponse response, String failRedirect)
			throws IOException {
		// Only isApplicationUser is tested here, whereas checkAuth.do also admits admins.
		UserInfo user = Facade.recognize(request);
		if (user != null && Facade.isApplicationUser(user.getId())) {
			request.setAttribute("__USER__", user);
			return true;
		} else {
			// With a null failRedirect nothing is sent, and callers act on the false result.
			if (failRedirect != null) {
				response.sendRedirect(failRedirect);
			}
			return false;
		}
	}
}
