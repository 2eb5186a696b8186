<%-- The rows of a word list: included by the wordStat views with ${words}; the values are highlighted
     (and html-encoded by Solr) when ${highlighted}. --%>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<c:forEach items="${words}" var="w">
  <tr><td><c:out value="${w.value}" escapeXml="${!highlighted}"/></td><td>${appNameList[w.app]}（<c:out value="${w.app}"/>）</td>
    <td>${w.yesterdayCount}</td><td>${w.weekCount}</td><td>${w.monthCount}</td><td>${w.yearCount}</td>
    <td>${w.totalCount}</td><td>${w.lastSearchCount}</td><td><fmt:formatDate value="${w.updateTime}" pattern="yyyy-MM-dd HH:mm:ss" timeZone="UTC"/></td></tr>
</c:forEach>
