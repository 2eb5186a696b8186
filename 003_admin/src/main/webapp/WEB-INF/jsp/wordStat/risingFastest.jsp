<%@ include file="/WEB-INF/jsp/header.jsp" %>
<h2>升温最快</h2>
<p>按本周排名减本月排名从小到大排列（本月未上榜的词按月排名 50 计）。</p>
<table>
  <tr><th>周排名-月排名</th><th>搜索词</th><th>频道</th><th>本周</th><th>本月</th><th>本年</th><th>总数</th><th>最后一次结果数</th></tr>
  <c:forEach items="${map}" var="e">
  <tr><td>${e.key}</td><td><c:out value="${e.value.value}"/></td><td>${appNameList[e.value.app]}（<c:out value="${e.value.app}"/>）</td>
    <td>${e.value.weekCount}</td><td>${e.value.monthCount}</td><td>${e.value.yearCount}</td><td>${e.value.totalCount}</td><td>${e.value.lastSearchCount}</td></tr>
  </c:forEach>
</table>
<c:if test="${empty map}"><p>本周或本月没有热搜词。</p></c:if>
<%@ include file="/WEB-INF/jsp/footer.jsp" %>
