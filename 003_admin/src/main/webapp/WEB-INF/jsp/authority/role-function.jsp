<%@ include file="/WEB-INF/jsp/header.jsp" %>
<h2>角色权限</h2>
<form action="${basePath}/admin/authority/role-function.do" method="get">
  角色：<select name="roleId"><c:forEach items="${ROLE_LIST}" var="r">
    <option value="${r.id}"<c:if test="${r.id == roleId}"> selected</c:if>>${r.name}</option></c:forEach></select>
  <input type="submit" value="查看">
</form>
<c:if test="${roleId != null}">
<form action="${basePath}/admin/authority/role-function.do" method="post">
  <input type="hidden" name="method" value="save">
  <input type="hidden" name="roleId" value="${roleId}">
  <c:forEach items="${ALL_FUNCTION}" var="f">
    <c:set var="checked" value="false"/>
    <c:forEach items="${ROLE_FUNCTION}" var="rf"><c:if test="${rf.id == f.id}"><c:set var="checked" value="true"/></c:if></c:forEach>
    <label><input type="checkbox" name="selRight" value="${f.id}"<c:if test="${checked}"> checked</c:if>>${f.name}</label>
  </c:forEach>
  <input type="submit" value="保存">
</form>
</c:if>
<%@ include file="/WEB-INF/jsp/footer.jsp" %>

