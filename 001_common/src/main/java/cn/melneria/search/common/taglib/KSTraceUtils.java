/*
 * Builds underscore-separated tracking strings for search result pages (prefix s) and for clicked
 * links (prefix t). Each text part is escaped so its own underscores and backslashes cannot be
 * read as separators. Line breaks are flattened to spaces, and the result is URL-encoded as UTF-8.
 */
package cn.melneria.search.common.taglib;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang.StringUtils;

public class KSTraceUtils {

	public static String countTrace(String pageId, Integer hasResult, Integer pageNo, String q, String sort) throws UnsupportedEncodingException {
		StringBuffer _kstrace = new StringBuffer();// 记录需要统计的相关信息
        _kstrace.append("s");
		_kstrace.append("_");
		_kstrace.append(escapeParam(pageId));
		_kstrace.append("_");
		// A null hasResult is recorded as 1 and a null pageNo as 0, so every field keeps its slot
		// between separators.
		_kstrace.append(hasResult == null ? 1 : hasResult.intValue());
		_kstrace.append("_");
		_kstrace.append(pageNo == null ? 0 : pageNo.intValue());
		_kstrace.append("_");
		_kstrace.append(escapeParam(q));
		_kstrace.append("_");
		_kstrace.append(escapeParam(sort));
		String _kstraceStr = _kstrace.toString().replaceAll("\r|\n", " ");
		return URLEncoder.encode(_kstraceStr, "UTF-8");
	}
	
	public static String urlTrace(String pageId, String targetId, String targetType, Integer jumpIndex, String jumpPlace, String q) throws UnsupportedEncodingException {
		// Delegates with URL encoding turned on.
		return urlTrace(pageId, targetId, targetType, jumpIndex, jumpPlace, q, true);
	}
	
	public static String urlTrace(String pageId, String targetId, String targetType, Integer jumpIndex, String jumpPlace, String q, boolean encode) throws UnsupportedEncodingException {
		StringBuffer _kstrace = new StringBuffer();
		// 记录链接的相关信息
		_kstrace.append("t");
		_kstrace.append("_");
		_kstrace.append(escapeParam(pageId));
		_kstrace.append("_");
		_kstrace.append(escapeParam(targetId));
		_kstrace.append("_");
		_kstrace.append(escapeParam(targetType));
		_kstrace.append("_");
		_kstrace.append(jumpIndex != null ? jumpIndex.intValue() : 0);
		_kstrace.append("_");
		_kstrace.append(escapeParam(jumpPlace));
		_kstrace.append("_");
		_kstrace.append(escapeParam(q));

		String _kstraceStr = _kstrace.toString().replaceAll("\r|\n", " ");
		
		// With encode false the unencoded string is returned, with line breaks already replaced.
		if (encode) {
			_kstraceStr = URLEncoder.encode(_kstraceStr, "UTF-8");
		}
		return _kstraceStr;
	}

	/**
	 * Prefixes each backslash or underscore with a backslash, so a_b becomes a\_b; null or empty
	 * input gives an empty string.
	 */
	private static String escapeParam(String param) {
		if (StringUtils.isEmpty(param)) {
			return "";
		}
		StringBuilder sb = null;
		for (int i = 0; i < param.length(); i++) {
			char c = param.charAt(i);
			if (c == '\\' || c == '_') {
				// The builder is created only at the first character that needs escaping, copying
				// the untouched prefix, so input with nothing to escape is returned as the same
				// string.
				if (sb == null) {
					sb = new StringBuilder();
					sb.append(param.substring(0, i));
				}
				sb.append("\\");
				sb.append(c);
			} else if (sb != null) {
				sb.append(c);
			}
		}
		if (sb != null) {
			param = sb.toString();
		}
		return param;
	}
}
