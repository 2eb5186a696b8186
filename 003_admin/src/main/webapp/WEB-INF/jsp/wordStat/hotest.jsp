<%@ include file="/WEB-INF/jsp/header.jsp" %>
<h2>${menuItemName}</h2>
<table>
  <tr><th>搜索词</th><th>频道</th><th>昨日</th><th>本周</th><th>本月</th><th>本年</th><th>总数</th><th>最后一次结果数</th><th>更新时间</th></tr>
  <c:set var="words" value="${pager.resultList}"/><c:set var="highlighted" value="${false}"/>
  <%@ include file="/WEB-INF/jsp/wordStat/words.jsp" %>
</table>
<%@ include file="/WEB-INF/jsp/footer.jsp" %>
