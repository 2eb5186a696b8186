/*
 * Writes a search result or a failure back to the HTTP client. The default adaptor writes XML when
 * the query's returnType parameter is xml, in any letter case, and JSON otherwise. Either way it
 * serialises the result's source object in the adaptor's character set, which is gbk unless the
 * constructor is given another. Errors become a 500 page holding the escaped exception text.
 */
package cn.melneria.search.common;

import cn.melneria.search.common.query.SolrQueryResult;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SimpleDateFormatSerializer;

import java.beans.XMLEncoder;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.solr.client.solrj.SolrQuery;

public interface SolrSearchResponseAdaptor {
	
	void adaptResponse(HttpServletResponse response,SolrQuery q, SolrQueryResult result) throws ServletException, IOException;
	
	void handleError(HttpServletResponse response,SolrQuery q, Exception e) throws IOException;
	
	public final class DefaultResponseAdaptor implements SolrSearchResponseAdaptor{
		
		/**
		 * Shared by all instances: makes fastjson print Timestamp, java.util.Date and
		 * java.sql.Date values as yyyy-MM-dd HH:mm:ss text.
		 */
		protected static final SerializeConfig SConfig;
		static{
			SConfig = new SerializeConfig();
			SConfig.put(Timestamp.class, new SimpleDateFormatSerializer("yyyy-MM-dd HH:mm:ss"));
			SConfig.put(Date.class, new SimpleDateFormatSerializer("yyyy-MM-dd HH:mm:ss"));
			SConfig.put(java.sql.Date.class, new SimpleDateFormatSerializer("yyyy-MM-dd HH:mm:ss"));
		}
		private String  responseEncoding = "gbk";
		
		public DefaultResponseAdaptor(){}
		
		public DefaultResponseAdaptor(String responseEncoding){
			this.responseEncoding = responseEncoding;
		}


		@Override
		public void adaptResponse(HttpServletResponse response, SolrQuery q,
				SolrQueryResult result) throws ServletException, IOException {
			// A missing returnType gives null, which fails the equalsIgnoreCase test and falls
			// back to JSON. For example, returnType=XML gives XML and returnType=csv gives JSON.
			String format = q.get("returnType");
			if( "xml".equalsIgnoreCase(format) ){
				writeXml(responseEncoding, result, response);
			}else {
				writeJson(responseEncoding, result, response);
			}
		}

		@Override
		public void handleError(HttpServletResponse response, SolrQuery q,
				Exception e) throws IOException {
			response.setStatus(500);
			response.setContentType("text/html;charset=" + responseEncoding);
			response.getWriter().println("<pre>");
			// Only the error itself goes to the client, escaped, so query text in its message stays
			// text; the stack trace is not sent.
			response.getWriter().println( StringEscapeUtils.escapeHtml( e.toString() ));
			response.getWriter().println("</pre>");
			response.flushBuffer();
			
		}

		
		protected void writeJson(String encoding, SolrQueryResult result,
				HttpServletResponse response) throws IOException {
			response.setContentType("application/json;charset=" + encoding);
			// The whole JSON text is built in memory before any of it is written. The writer takes
			// its charset from the content type set just above, so that call must come first.
			String json = JSON.toJSONString( result.getSource(), SConfig);
			response.getWriter().write( json );
			response.flushBuffer();
		}

		protected void writeXml(String encoding, SolrQueryResult result,
				HttpServletResponse response) throws IOException {
			response.setContentType("text/xml;charset=" + encoding);
			// XMLEncoder writes JavaBeans-style XML to the raw output stream: the encoding goes
			// into the XML declaration, true asks for that declaration, and 0 means no
			// indentation.
			XMLEncoder encoder = new XMLEncoder(response.getOutputStream(), encoding, true, 0 );
			encoder.writeObject( result.getSource() );
			encoder.flush();
			// Closing ends the XML document and also closes the response stream, so nothing can be
			// written after it.
			encoder.close();
			response.flushBuffer();
		}
		
	}
}
