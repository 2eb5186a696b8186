<%@ include file="/WEB-INF/jsp/header.jsp" %>
<h1>${appName} 搜索管理后台</h1>
<p>站点：${appName}</p>
<p>地址：${basePath}</p>
<%@ include file="/WEB-INF/jsp/footer.jsp" %>
