<%@ page contentType="text/plain;charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"
	import="java.util.Map,
		com.alibaba.fastjson.JSON,
		org.slf4j.LoggerFactory,
		cn.melneria.search.common.indexwriter.DirectSolrIndexWriter,
		cn.melneria.search.common.util.Config"
%><%--
	Receives the posts of HttpIndexWriter: form fields index, data (the JSON of add, update, delete and
	deleteByQuery) and key; applies them to the Solr at solrServerUrl.
	Answers HTTP_OK, or INTERNAL_ERROR when they could not be applied.
--%><%
	request.setCharacterEncoding("UTF-8");
	String index = request.getParameter("index");
	String data = request.getParameter("data");
	String key = request.getParameter("key");
	DirectSolrIndexWriter writer = null;
	try {
		writer = new DirectSolrIndexWriter(Config.getDefaultConfig().require("solrServerUrl"));
		writer.writeTo(index, JSON.parseObject(data));
		out.print("HTTP_OK");
	} catch (Exception e) {
		LoggerFactory.getLogger("update.jsp").error("Update index [" + index + "] with key [" + key + "] error", e);
		out.print("INTERNAL_ERROR");
	} finally {
		if (writer != null) {
			writer.close();
		}
	}
%>
