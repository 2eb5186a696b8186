<%@ include file="/WEB-INF/jsp/header.jsp" %>
<h2>角色列表</h2>
<c:forEach items="${ROLE_LIST}" var="r">
<form action="${basePath}/admin/authority/role-list.do" method="post">
  <input type="hidden" name="method" value="update"><input type="hidden" name="id" value="${r.id}">
  ${r.id}
  名称：<input type="text" name="name" value="${r.name}">
  描述：<input type="text" name="description" value="${r.description}">
  级别：<input type="text" name="rank" value="${r.rank}" size="4">
  应用：${r.application}
  <input type="submit" value="修改">
  <a href="${basePath}/admin/authority/role-list.do?method=delete&id=${r.id}">删除</a>
  <a href="${basePath}/admin/authority/role-function.do?roleId=${r.id}">角色权限</a>
</form>
</c:forEach>
<h3>新建角色</h3>
<form action="${basePath}/admin/authority/role-list.do" method="post">
  <input type="hidden" name="method" value="create">
  名称：<input type="text" name="name"> 描述：<input type="text" name="description">
  级别：<input type="text" name="rank" size="4">
  <input type="submit" value="新建">
</form>
<%@ include file="/WEB-INF/jsp/footer.jsp" %>
