<%@ include file="/WEB-INF/jsp/header.jsp" %>
<p class="message">${message}</p>
<p><a href="javascript:history.back()">返回</a></p>
<%@ include file="/WEB-INF/jsp/footer.jsp" %>
