/*
 * Decides per HTTP request whether the A or B page variant applies. It reads the current request
 * from EnvUtils and stores the decision as a request attribute, so every later call within the
 * same request returns the same answer.
 */
package cn.melneria.search.common.testing;

import cn.melneria.search.common.util.HttpUrl;
import cn.melneria.search.common.web.EnvUtils;

import javax.servlet.http.HttpServletRequest;

/**
 *   A/B测试工具类。
 *   使用方法：调用isPageA()，
 *   然后可以根据返回值true或false判断执行不同的逻辑。
 */
public class ABTestTool {

	public static final String DEFAULT_COOKIE = "ab_page_dispatcher";
	public static final String AB_TEST_FLAG_KEY = "abResultType";
	public static final String AB_TEST_PARAM_NAME = "ab_pid";
	
	static {
		// 将 AB_TEST_PARAM_NAME 添加至跳过参数，使分页链接去除该参数。
		HttpUrl.addSkipParam(AB_TEST_PARAM_NAME);
	}
	
	/**
	 * With no current request the answer is A. Otherwise a stored attribute wins. Failing that,
	 * any ab_pid value other than "a" (case ignored) means B: "b" or "2" returns false, while a
	 * missing parameter or "A" returns true.
	 */
	public static boolean isPageA() {
		HttpServletRequest request = EnvUtils.getEnv().getRequest();
		if (request == null) {
			return true;
		}

		Object testFlag = request.getAttribute(AB_TEST_FLAG_KEY);
		if (testFlag != null){
			return String.valueOf(testFlag).equalsIgnoreCase("a");
		}
		String paramValue = request.getParameter(AB_TEST_PARAM_NAME);
		if (paramValue != null && !paramValue.equalsIgnoreCase("a")) {
			request.setAttribute(AB_TEST_FLAG_KEY, "b");
			return false;
		}
		request.setAttribute(AB_TEST_FLAG_KEY, "a");
		return true;
	}
}
