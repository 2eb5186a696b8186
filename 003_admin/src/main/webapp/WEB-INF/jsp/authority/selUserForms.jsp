<%-- The two searches for a user by sel-user.do, included by user-list.jsp and getUserList.jsp. --%>
<form action="${basePath}/admin/authority/sel-user.do" method="get">
  帐号：<input type="text" name="account"> <input type="submit" value="查找">
</form>
<form action="${basePath}/admin/authority/sel-user.do" method="get">
  地区：<input type="text" name="areaId" value="0"> 部门：<input type="text" name="departmentId" value="0">
  <input type="submit" value="查找">
</form>
