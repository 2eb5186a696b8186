/*
 * Renders pagination as HTML: a previous link, a window of numbered pages with the current page
 * shown as a plain span, and a next link. The pages point at the current URL plus a pageNo
 * parameter. Settings arrive through setters before doStartTag runs, and maxPageShow can cap the
 * page count.
 */
package cn.melneria.search.common.taglib;

import javax.servlet.jsp.JspException;

public class SequencePager extends BaseTag{
	
	private Integer totalCount;
	private Integer perPage;
	private String currentPageUrl;
	private Integer currentPageNo;
	private Integer maxPageShow;
	private Integer otherNoCount;
	
	private String prevClass = "prev";
	private String nextClass = "next";
	
	/**
	 * Page 1 uses the base URL unchanged, while other pages append &pageNo, so the base URL is
	 * expected to already carry a query string.
	 */
	private String getPageUrl(int page){
		if(page == 1)
			return this.currentPageUrl;
		return this.currentPageUrl + "&pageNo=" + page;
	}

	@Override
	public int doStartTag() throws JspException {
		// One page of results or fewer writes no pager at all.
		if(this.totalCount.intValue() <= this.perPage)
			return SKIP_BODY;
		// Ceiling division: 95 results at 10 per page gives 94/10+1 = 10 pages.
		int pageCount = (this.totalCount - 1) / this.perPage + 1;
		if(this.maxPageShow != null && this.maxPageShow.intValue() > 0)
			pageCount = Math.min(pageCount, this.maxPageShow.intValue());
		// the incoming page number is zero-based
		this.currentPageNo = this.currentPageNo+1;
		// After the shift to one-based numbering, the current page is clamped to the last page
		// shown.
		this.currentPageNo = Math.min(currentPageNo.intValue(), pageCount);
		if(currentPageNo.intValue() > 1){
			HtmlTag link = new HtmlTag("a",new HtmlText("上一页"));
			link.addAttribute("target", "_self");
			link.addAttribute("class", prevClass);
			link.addAttribute("HREF", getPageUrl(currentPageNo.intValue() - 1));
			writeToOut(link);
		}
		int otherPageCount = 4;
		if(otherNoCount != null && otherNoCount.intValue() > 0)
			otherPageCount = otherNoCount;
		//pageNo <= 5
		if(currentPageNo.intValue() <= 5){
			// Near the start, up to the first ten pages are listed with no leading ellipsis.
			int end = Math.min(pageCount, 10);
			for(int i = 1; i<=end;i++){
				if(i == currentPageNo.intValue()){
					//<span>23</span>
					writeToOut("<span>" + i + "</span>");
					continue;
				}
				HtmlTag link = new HtmlTag("a",new HtmlText(i));
				link.addAttribute("target", "_self");
				link.addAttribute("HREF", getPageUrl(i));
				writeToOut(link);
			}
		}else{
			HtmlTag first = new HtmlTag("a",new HtmlText(1));
			first.addAttribute("target", "_self");
			first.addAttribute("HREF", this.currentPageUrl);
			writeToOut(first);
			writeToOut("..");
			// Otherwise page 1 and .. come first, then otherPageCount pages on either side. With
			// 10 pages, current page 7 and the default of 4, this lists pages 3 to 10.
			int start = Math.max(2, currentPageNo.intValue() - otherPageCount);
			int end = Math.min(pageCount, currentPageNo.intValue() + otherPageCount);
			for(int i = start;i<=end;i++){
				if(i == currentPageNo.intValue()){
					//<span>23</span>
					writeToOut("<span>" + i + "</span>");
				}else{
					HtmlTag link = new HtmlTag("a",new HtmlText(i));
					link.addAttribute("target", "_self");
					link.addAttribute("HREF", getPageUrl(i));
					writeToOut(link);
				}
			}
		}
		// There is no next link on the last page shown.
		if(currentPageNo.intValue() < pageCount){
			HtmlTag link = new HtmlTag("a",new HtmlText("下一页"));
			link.addAttribute("target", "_self");
			link.addAttribute("class", nextClass);
			link.addAttribute("HREF", getPageUrl(currentPageNo.intValue() + 1));
			writeToOut(link);
		}

		return super.doStartTag();
	}

	public void setTotalCount(Integer totalCount) {
		this.totalCount = totalCount;
	}

	public void setPerPage(Integer perPage) {
		this.perPage = perPage;
	}

	public void setCurrentPageUrl(String currentPageUrl) {
		this.currentPageUrl = currentPageUrl;
	}

	public void setCurrentPageNo(Integer currentPageNo) {
		this.currentPageNo = currentPageNo;
	}

	public void setMaxPageShow(Integer maxPageShow) {
		this.maxPageShow = maxPageShow;
	}

	public void setOtherNoCount(int otherNoCount) {
		this.otherNoCount = otherNoCount;
	}
	
	public void setPrevClass(String prevClass) {
		this.prevClass = prevClass;
	}
	
	public void setNextClass(String nextClass) {
		this.nextClass = nextClass;
	}
}
