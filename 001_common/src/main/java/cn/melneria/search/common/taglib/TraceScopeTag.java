/*
 * Groups TraceLink tags and holds the page, area, keyword and data-type context for them, plus a
 * counter that child links advance through incrSeq. The body is always rendered.
 */
package cn.melneria.search.common.taglib;

import javax.servlet.jsp.JspException;

public class TraceScopeTag extends BaseTag {
	private static final long serialVersionUID = -4437131644556721006L;
	
	static final String SCOPE = "";
	private String dataType;
	private String area;
	private String pageId;
	private String kw;
	/**
	 * Starts at zero and only increases; nothing in this class resets it.
	 */
	private int seq;

	@Override
	public int doStartTag() throws JspException {
		return EVAL_BODY_INCLUDE;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
	
	public String getPageId() {
		return pageId;
	}
	public void setPageId(String pageId) {
		this.pageId = pageId;
	}
	
	public void setArea(String area) {
		this.area = area;
	}
	
	public void setKw(String kw) {
		this.kw = kw;
	}

	public String getArea() {
		return area;
	}

	public String getKw() {
		return kw;
	}
	public int getSeq() {
		return seq;
	}
	public void incrSeq() {
		seq++;
	}
}
