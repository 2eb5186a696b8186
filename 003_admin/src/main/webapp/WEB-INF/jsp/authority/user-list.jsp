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
<form action="${basePath}/admin/authority/sel-user.do" method="get">
  帐号：<input type="text" name="account"> <input type="submit" value="查找">
</form>
<form action="${basePath}/admin/authority/sel-user.do" method="get">
  地区：<input type="text" name="areaId" value="0"> 部门：<input type="text" name="departmentId" value="0">
  <input type="submit" value="查找">
</form>
<%@ include file="/WEB-INF/jsp/footer.jsp" %>
