package cn.melneria.search.ks.admin.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.servlet.jsp.tagext.Tag;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;

public class CheckLoginStatusTagTest {
	/** A visitor who is not signed in is redirected and the rest of the page is skipped. */
	@Test
	public void notSignedInStopsThePage() throws Exception {
		MockPageContext page = new MockPageContext();
		CheckLoginStatusTag tag = new CheckLoginStatusTag();
		tag.setPageContext(page);
		tag.setFailRedirect("/admin/login.do");
		assertEquals(Tag.SKIP_BODY, tag.doStartTag());
		assertEquals(Tag.SKIP_PAGE, tag.doEndTag());
		assertEquals("/admin/login.do", ((MockHttpServletResponse) page.getResponse()).getRedirectedUrl());
		assertNull(page.getRequest().getAttribute("__USER__"));
	}
}
