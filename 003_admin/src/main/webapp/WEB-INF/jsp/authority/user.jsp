<%@ include file="/WEB-INF/jsp/header.jsp" %>
<h2>用户信息</h2>
<p>ID：${userId} 帐号：${user.account} 姓名：${user.name} 地区：${user.areaId} 部门：${user.departmentId}</p>
<table>
  <tr><th>角色</th><th>操作</th></tr>
  <c:forEach items="${ACL}" var="a">
  <tr><td>${a.roleName}</td>
    <td><a href="${basePath}/admin/authority/acl1.do?method=del&roleId=${a.roleId}&userId=${userId}">删除</a></td></tr>
  </c:forEach>
</table>
<form action="${basePath}/admin/authority/acl1.do" method="post">
  <input type="hidden" name="method" value="create">
  <input type="hidden" name="userId" value="${userId}">
  角色：<select name="roleId"><c:forEach items="${ROLE_LIST}" var="r"><option value="${r.id}">${r.name}</option></c:forEach></select>
  <input type="submit" value="增加">
</form>
<h3>其他用户</h3>
<c:forEach items="${USER_LIST}" var="u">
  <a href="${basePath}/admin/authority/user.do?userId=${u.id}">${u.account}</a>
</c:forEach>
<%@ include file="/WEB-INF/jsp/footer.jsp" %>
