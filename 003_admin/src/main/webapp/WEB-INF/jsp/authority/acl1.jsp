<%@ include file="/WEB-INF/jsp/header.jsp" %>
<h2>权限列表</h2>
<table>
  <tr><th>用户ID</th><th>帐号</th><th>姓名</th><th>角色</th><th>操作</th></tr>
  <c:forEach items="${ACL}" var="a">
  <tr><td>${a.userId}</td><td><a href="${basePath}/admin/authority/user.do?userId=${a.userId}">${a.account}</a></td>
    <td>${a.name}</td><td>${a.roleName}</td>
    <td><a href="${basePath}/admin/authority/acl1.do?method=del&roleId=${a.roleId}&userId=${a.userId}">删除</a></td></tr>
  </c:forEach>
</table>
<h3>增加权限</h3>
<form action="${basePath}/admin/authority/acl1.do" method="post">
  <input type="hidden" name="method" value="create">
  用户ID：<input type="text" name="userId">
  角色：<select name="roleId"><c:forEach items="${ROLE_LIST}" var="r"><option value="${r.id}">${r.name}</option></c:forEach></select>
  <input type="submit" value="增加">
  <a href="${basePath}/admin/authority/sel-user.do">选择用户</a>
</form>
<%@ include file="/WEB-INF/jsp/footer.jsp" %>
