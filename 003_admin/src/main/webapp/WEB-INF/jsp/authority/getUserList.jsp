<%@ include file="/WEB-INF/jsp/header.jsp" %>
<h2>选择用户</h2>
<%@ include file="/WEB-INF/jsp/authority/selUserForms.jsp" %>
<div class="userList">${html}</div>
<%@ include file="/WEB-INF/jsp/footer.jsp" %>
