/*
 * At servlet start-up, loads a Configuration from the file named by the "config-file" init
 * parameter, or the default one when that parameter is empty. It initializes the SearchFrame
 * singleton with that configuration and publishes the singleton in the servlet context under
 * SEARCH_FRAME_KEY. On destroy, the frame is shut down if it reports itself available.
 */
package cn.melneria.search.common.web;

import cn.melneria.search.common.Configuration;
import cn.melneria.search.common.SearchFrame;
import cn.melneria.search.common.util.Config;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.commons.lang.StringUtils;

/**
 * 查询组件初始化入口
 */
public class SearchInitServlet extends HttpServlet {

	private static final long serialVersionUID = -2080525595052481383L;

	/**
	 * Static, so getAppConfig returns null before init has run and is shared by every instance of
	 * this servlet.
	 */
	private static Configuration config;

	public static final String FRAME_CONFIG_PARAM_KEY = "config-file";

	public static final String FRAME_SERVLET_CONTEXT_KEY = "SEARCH_FRAME_KEY";

	@Override
	public void init() throws ServletException {
		String configFile = getServletConfig().getInitParameter(FRAME_CONFIG_PARAM_KEY);
		if (StringUtils.isEmpty(configFile)) {
			config = Config.getDefaultConfig();
		} else {
			config = new Config(configFile);
		}
		SearchFrame.get().init(config);
		getServletContext().setAttribute(FRAME_SERVLET_CONTEXT_KEY, SearchFrame.get());
	}

	@Override
	public void destroy() {
		if (SearchFrame.get().isAvaliable()) {
			SearchFrame.get().shutdown();
		}
	}

	public static Configuration getAppConfig() {
		return config;
	}

}
