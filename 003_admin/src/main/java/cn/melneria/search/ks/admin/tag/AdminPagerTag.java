/*
 * Renders a pagination bar into the JSP output. It prints a summary with the total count, the page
 * size and an optional elapsed time, then previous and next links and a window of up to ten page
 * links. When the window misses the first or last page, those pages get their own links with
 * ellipses. The container sets pager and baseUrl through the setters, and doStartTag then writes
 * all the HTML in one print.
 */
package cn.melneria.search.ks.admin.tag;

import cn.melneria.search.ks.admin.util.Pager;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * 分页标签
 */
public class AdminPagerTag extends TagSupport {
    private static final long serialVersionUID = -4573771763952812588L;
    
    /** javabean属性：分页对象 */
    private Pager<?> pager;
    /** javabean属性：基础URL地址 */
    private String baseUrl;
    
    /**
     * 标签一开始，就进行页码计算和输出
     */
    @Override
    public int doStartTag() throws JspException {
        // Nothing is printed without a pager or with at most one page, so single-page results show
        // no bar.
        if (pager == null)
            return TagSupport.SKIP_BODY;
        
        int pageTotal = pager.getPageCount();
        if (pageTotal <= 1) {
            return TagSupport.SKIP_BODY;
        }
        
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        int total = pager.getTotal(); // 总记录数
        int pageNo = pager.getPageNo(); // 当前页号
        int pageSize = pager.getPageSize(); // 每页记录数

        // The window ends at page 10 for the first three pages and otherwise seven pages past the
        // current one, capped at pageTotal. Its start works out to pageNoEnd - 9, floored at 1.
        // Examples: pageNo 12 of 30 gives 10..19, pageNo 22 of 25 gives 16..25, and pageNo 2 of 5
        // gives 1..5.
        int pageNoEnd = (pageNo < 4) ? 10 : pageNo + 7;
        pageNoEnd = (pageNoEnd > pageTotal) ? pageTotal : pageNoEnd;
        int pageNoBegin = pageNo - (9 - (pageNoEnd - pageNo));
        pageNoBegin = (pageNoBegin < 1) ? 1 : pageNoBegin;

        StringBuilder sb = new StringBuilder();
        sb.append("<div class=\"pageNumber\">");
        String time = (String) request.getAttribute("spendTime");
        if (time != null) {
            sb.append("查询共耗时" + time + "毫秒,");
        }
        sb.append("共<span class=\"red\"> ").append(total).append("</span> 条，每页  ").append(pageSize).append(" 条");
        sb.append("</div>");
        sb.append("<div class=\"pages\">");
        if (pageNo > 1) {
            // Every link appends &pageNo= to baseUrl, so baseUrl must already carry a query
            // string.
            sb.append("<a class=\"prev\" href=\"").append(baseUrl);
            sb.append("&pageNo=").append(pageNo - 1).append("\" title=\"上一页\">");
            sb.append("上一页").append("</a>");
        }
        // Page 1 is linked separately only when there are ten or more pages. The ellipsis is left
        // out when the window starts at 2, since no page is skipped.
        if (pageTotal >= 10 && pageNoBegin != 1) {
            sb.append("<a href=\"").append(baseUrl);
            sb.append("&pageNo=").append(1).append("\">");
            sb.append(1).append("</a>");

            if (pageNoBegin + 1 >= 4) {
                sb.append("...");
            }
        }

        for (int i = pageNoBegin; i <= pageNoEnd; i++) {
            if (i == pageNo) {
                sb.append("<span>").append(pageNo).append("</span>");
            } else {
                sb.append("<a href=\"").append(baseUrl);
                sb.append("&pageNo=").append(i).append("\">");
                sb.append(i).append("</a>");
            }
        }
        // This mirrors the leading part: the last page gets a link, preceded by an ellipsis unless
        // the window ends right before it.
        if (pageTotal >= 10 && pageNoEnd != pageTotal) {
            if (pageNoEnd + 1 != pageTotal) {
                sb.append("...");
            }

            sb.append("<a href=\"").append(baseUrl);
            sb.append("&pageNo=").append(pageTotal).append("\">");
            sb.append(pageTotal).append("</a>");
        }

        if (pageNo < pageTotal) {
            sb.append("<a class=\"next\" href=\"").append(baseUrl);
            sb.append("&pageNo=").append(pageNo + 1).append("\" title=\"下一页\">");
            sb.append("下一页").append("</a>");
        }
        sb.append("</div>");
        try {
            pageContext.getOut().print(sb.toString());
        } catch (IOException e) {
            throw new JspException(e);
        }
        // TagSupport.doStartTag returns SKIP_BODY, so the body is never evaluated.
        return super.doStartTag();
    }

    public Pager<?> getPager() {
        return pager;
    }

    public void setPager(Pager<?> pager) {
        this.pager = pager;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
