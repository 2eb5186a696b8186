<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${appName} 搜索管理后台 - 登录</title>
</head>
<body>
<h1>${appName} 搜索管理后台</h1>
<form action="${loginUrl}" method="post">
  <input type="hidden" name="app" value="${loginApp}">
  <input type="hidden" name="callback" value="${callback}">
  帐号：<input type="text" name="account">
  <input type="submit" value="登录">
</form>
</body>
</html>
