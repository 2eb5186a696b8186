/*
 * Writes an anchor element that must sit inside a TraceScopeTag. doStartTag finds that ancestor,
 * opens the tag with href and any dynamic attributes, and lets the body render; doEndTag closes
 * the tag. When incPos is set, writing the href advances the scope's shared counter, so the
 * counter tracks how many such links have been written.
 */
package cn.melneria.search.common.taglib;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.DynamicAttributes;
import javax.servlet.jsp.tagext.Tag;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

public class TraceLink extends BaseTag implements DynamicAttributes {
	private static final long serialVersionUID = -1534829361541393793L;
	
	private LinkedHashMap<String, Object> attrs;
	private Object href;
	private TraceScopeTag scopeTag;
	
	private boolean incPos;// 是否增加坑位
	private String dataId;
	private Integer position;
	private String dataType;
	private boolean noScheme;// 去掉链接中的http协议

	@Override
	public void setDynamicAttribute(String uri, String localName, Object value)	throws JspException {
		if (attrs == null) {
			attrs = new LinkedHashMap<String, Object>();
		}
		attrs.put(localName, value);
	}
	
	public void setHref(Object href) {
		this.href = href;
	}

	/**
	 * Walks up the tag parents to the nearest TraceScopeTag; reaching the top without finding one
	 * fails with a JspException.
	 */
	private void findParent() throws JspException {
		Object o = this;
		while (true) {
			o = ((Tag) o).getParent();
			if (o == null) {
				throw new JspException("TraceLink tag should belong TraceScopeTag");
			}
			if (o instanceof TraceScopeTag) {
				scopeTag = (TraceScopeTag) o;
				break;
			}
		}
	}
	
	@Override
	public int doStartTag() throws JspException {
		findParent();
		try {
			JspWriter out = pageContext.getOut();
			out.write("<a ");
			if(href != null){
				out.write("href=\"");
				out.write(getHref());
				out.write("\"");
			}
			
			if(MapUtils.isNotEmpty(attrs)){
				for (Map.Entry<String,Object> en : attrs.entrySet()) {
					out.write(" ");
					// A null or empty value yields a bare attribute name instead of name="".
					if(en.getValue() == null || StringUtils.isEmpty(String.valueOf(en.getValue()))){
						out.write(en.getKey());
					}else{
						out.write(en.getKey());
						out.write("=\"");
						out.write(String.valueOf(en.getValue()));
						out.write("\"");
					}
				}
			}
			out.write(">");
			// The body is included directly, and doEndTag then appends the closing tag.
			return Tag.EVAL_BODY_INCLUDE;
		} catch (IOException e) {
			throw new JspException(e);
		}
	}
	
	public int doEndTag() throws JspException {
		try {
			pageContext.getOut().write("</a>");
		} catch (IOException e) {
			throw new JspException(e);
		}
		return EVAL_PAGE;
	}
	
	private String getHref() throws IOException {
		if(incPos){
			scopeTag.incrSeq();
		}
		if(this.noScheme){
			return href.toString().replaceFirst("(http[s]?:)(.*)", "$2");
		}
		return href.toString();
	}
	
	public void setIncPos(boolean incPos) {
		this.incPos = incPos;
	}
	
	public void setDataId(String dataId) {
		this.dataId = dataId;
	}
	
	public void setPosition(Integer position) {
		this.position = position;
	}
	
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public void setNoScheme(boolean noScheme) {
		this.noScheme = noScheme;
	}
}
