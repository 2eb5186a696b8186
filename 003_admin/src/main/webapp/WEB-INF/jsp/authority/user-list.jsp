<%@ include file="/WEB-INF/jsp/header.jsp" %>
<h2>用户列表</h2>
<table>
  <tr><th>ID</th><th>帐号</th><th>姓名</th><th>地区</th><th>部门</th></tr>
  <c:forEach items="${USER_LIST}" var="u">
  <tr><td>${u.id}</td><td><a href="${basePath}/admin/authority/user.do?userId=${u.id}">${u.account}</a></td>
    <td>${u.name}</td><td>${u.areaId}</td><td>${u.departmentId}</td></tr>
  </c:forEach>
</table>
<h3>选择用户</h3>
<%@ include file="/WEB-INF/jsp/authority/selUserForms.jsp" %>
<%@ include file="/WEB-INF/jsp/footer.jsp" %>
