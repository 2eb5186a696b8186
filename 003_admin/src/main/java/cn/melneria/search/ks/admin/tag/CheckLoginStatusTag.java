/*
 * Guards a JSP page by identifying the requester through Facade. A missing user, or one that
 * Facade.isApplicationUser rejects, is redirected to failRedirect and the rest of the page is
 * skipped. Otherwise the user is exposed to the page as the request attribute __USER__.
 */
package cn.melneria.search.ks.admin.tag;

import cn.melneria.security.authentication.UserInfo;
import cn.melneria.security.authorization.Facade;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class CheckLoginStatusTag extends TagSupport {

	private static final long serialVersionUID = 1L;


	private String failRedirect;

	private boolean redirected;

	@Override
	public int doStartTag() throws JspException {
		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
		// This flag is reset on each use because the container may reuse a tag handler instance.
		redirected = false;
		UserInfo user = Facade.recognize(request);
		if (user == null || !Facade.isApplicationUser(user.getId())) {
			try {
				response.sendRedirect(failRedirect);
				// doEndTag then returns SKIP_PAGE, which stops the rest of the page.
				redirected = true;
				return TagSupport.SKIP_BODY;
			} catch (IOException e) {
				throw new JspException(e);
			}
		}
		request.setAttribute("__USER__", user);
		return super.doStartTag();
	}

	@Override
	public int doEndTag() throws JspException {
		return redirected ? TagSupport.SKIP_PAGE : super.doEndTag();
	}

	public void setFailRedirect(String failRedirect) {
		this.failRedirect = failRedirect;
	}

}
