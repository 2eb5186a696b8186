/*
 * Emits an inline script that writes a script element loading the configured log URL with a
 * timestamp parameter appended, so each view makes a fresh request. Nothing is written when the
 * URL is empty.
 */
package cn.melneria.search.common.taglib;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class SearchLogTag extends BaseTag {

	private static final long serialVersionUID = 1L;
	private String logUrl;

	@Override
	public int doStartTag() throws JspException {
		if(StringUtils.isEmpty(logUrl))
			return SKIP_BODY;
		try {
			JspWriter writer = pageContext.getOut();
			writer.write("<script>");
			writer.write("document.write(\"<sc\"+\"ript src='");
			writer.write(escapeScriptUrl(this.logUrl));
			writer.write("&_t_=\"+new Date().getTime()+\"'></sc\"+\"ript>\")");
			writer.write("</script>");
		} catch (IOException e) {
			throw new JspException(e);
		}
		return SKIP_BODY;
	}

	public void setLogUrl(String logUrl) {
		this.logUrl = logUrl;
	}

	private static String escapeScriptUrl(String url) {
		// The URL is HTML-escaped with apostrophes turned into &#39; for the single-quoted src
		// attribute, then JavaScript-escaped because it sits inside a double-quoted string
		// literal.
		String attr = StringUtils.replace(StringEscapeUtils.escapeHtml(url), "'", "&#39;");
		return StringEscapeUtils.escapeJavaScript(attr);
	}
	
}
