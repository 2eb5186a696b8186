<%-- Included at the top of every page but login.jsp: taglibs, sign-in check, head and menu. --%>
<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="admin" uri="/WEB-INF/admin.tld" %>
<admin:checkLogin failRedirect="${pageContext.request.contextPath}/admin/login.do"/>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${appName} 搜索管理后台</title>
<style>
  .menu a.on { font-weight: bold; }
  table { border-collapse: collapse; }
  td, th { border: 1px solid #ccc; padding: 2px 6px; }
</style>
</head>
<body>
<div class="top">${requestScope['__USER__'].name}（${requestScope['__USER__'].account}） | <a href="${basePath}/admin/logout.do">退出</a></div>
<div class="menu">
  <a href="${basePath}/admin/index.do">首页</a>
  <span class="group<c:if test='${showmenu == 1}'> on</c:if>">搜索词统计：
    <a href="${basePath}/admin/wordStat/stat.do"<c:if test="${showmenu == 1 && childmenu == 1}"> class="on"</c:if>>搜索词</a>
    <a href="${basePath}/admin/wordStat/hotest.do?type=week"<c:if test="${showmenu == 1 && childmenu == 2}"> class="on"</c:if>>『周』热搜词</a>
    <a href="${basePath}/admin/wordStat/hotest.do?type=month"<c:if test="${showmenu == 1 && childmenu == 3}"> class="on"</c:if>>『月』热搜词</a>
    <a href="${basePath}/admin/wordStat/fastest.do"<c:if test="${showmenu == 1 && childmenu == 4}"> class="on"</c:if>>升温最快</a>
    <a href="${basePath}/admin/wordStat/hotest.do?type=lastSearchNoResult"<c:if test="${showmenu == 1 && childmenu == 5}"> class="on"</c:if>>最后一次搜没结果</a>
  </span>
  <span class="group<c:if test='${showmenu == 3}'> on</c:if>">权限管理：
    <a href="${basePath}/admin/authority/user-list.do"<c:if test="${showmenu == 3 && childmenu == 1}"> class="on"</c:if>>用户列表</a>
    <a href="${basePath}/admin/authority/role-list.do"<c:if test="${showmenu == 3 && childmenu == 2}"> class="on"</c:if>>角色列表</a>
    <a href="${basePath}/admin/authority/acl1.do"<c:if test="${showmenu == 3 && childmenu == 3}"> class="on"</c:if>>权限列表</a>
  </span>
</div>
<div class="main">
