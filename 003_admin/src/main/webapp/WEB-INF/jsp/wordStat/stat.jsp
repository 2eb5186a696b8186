<%@ include file="/WEB-INF/jsp/header.jsp" %>
<h2>搜索词统计</h2>
<form action="${basePath}/admin/wordStat/stat.do" method="get">
  <input type="hidden" name="requestFirstTime" value="false">
  频道：<select name="channel"><option value="">全部</option>
    <c:forEach items="${appNameList}" var="a"><option value="${a.key}"${a.key == channel ? ' selected' : ''}>${a.value}</option></c:forEach>
  </select>
  关键词：<input type="text" name="partialWords" value="<c:out value='${partialWords}'/>">
  时间：<select name="timeRange">
    <option value="yesterday_num"${timeRange == 'yesterday_num' ? ' selected' : ''}>昨日</option>
    <option value="week_num"${timeRange == 'week_num' ? ' selected' : ''}>本周</option>
    <option value="month_num"${timeRange == 'month_num' ? ' selected' : ''}>本月</option>
    <option value="year_num"${timeRange == 'year_num' ? ' selected' : ''}>本年</option>
    <option value="all"${timeRange == 'all' ? ' selected' : ''}>全部</option>
  </select>
  排序：<select name="sortField">
    <option value="yesterdaySearchNum"${sortField == 'yesterdaySearchNum' ? ' selected' : ''}>昨日搜索数</option>
    <option value="weekSearchNum"${sortField == 'weekSearchNum' ? ' selected' : ''}>本周搜索数</option>
    <option value="monthSearchNum"${sortField == 'monthSearchNum' ? ' selected' : ''}>本月搜索数</option>
    <option value="yearSearchNum"${sortField == 'yearSearchNum' ? ' selected' : ''}>本年搜索数</option>
    <option value="totalNum"${sortField == 'totalNum' ? ' selected' : ''}>总搜索数</option>
    <option value="updateDate"${sortField == 'updateDate' ? ' selected' : ''}>更新时间</option>
  </select>
  <select name="ascOrDesc"><option value="desc">降序</option><option value="asc"${ascOrDesc == 'asc' ? ' selected' : ''}>升序</option></select>
  <label><input type="checkbox" name="onlyNoResult" value="true"${onlyNoResult ? ' checked' : ''}>只看没结果的</label>
  <input type="submit" value="查询">
</form>
<c:if test="${!requestFirstTime}">
<table>
  <tr><th>搜索词</th><th>频道</th><th>昨日</th><th>本周</th><th>本月</th><th>本年</th><th>总数</th><th>最后一次结果数</th><th>更新时间</th></tr>
  <c:set var="words" value="${pager.resultList}"/><c:set var="highlighted" value="${not empty partialWords}"/>
  <%@ include file="/WEB-INF/jsp/wordStat/words.jsp" %>
</table>
<admin:pager pager="${pager}" baseUrl="${pageBaseUrl}"/>
</c:if>
<%@ include file="/WEB-INF/jsp/footer.jsp" %>
