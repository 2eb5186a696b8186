package cn.melneria.search.common.indexwriter;

import static org.junit.Assert.*;

import cn.melneria.search.common.BaseIndexRunner;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.solr.common.util.JavaBinCodec;
import org.apache.solr.common.util.NamedList;
import org.junit.Test;

public class DirectSolrIndexWriterTest {

	@Test
	public void updatesAndQueryDeletesReachSolr() throws Exception {
		final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/solr", (HttpExchange ex) -> {
			requests.add(ex.getRequestURI().getPath() + " " + IOUtils.toString(ex.getRequestBody(), "UTF-8"));
			NamedList<Object> header = new NamedList<Object>();
			header.add("status", 0);
			NamedList<Object> rsp = new NamedList<Object>();
			rsp.add("responseHeader", header);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			new JavaBinCodec().marshal(rsp, body);
			ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
			ex.sendResponseHeaders(200, body.size());
			ex.getResponseBody().write(body.toByteArray());
			ex.close();
		});
		server.start();
		try {
			DirectSolrIndexWriter writer = new DirectSolrIndexWriter("http://127.0.0.1:" + server.getAddress().getPort() + "/solr");
			Map<String, Object> map = BaseIndexRunner.updateDataToMap(
					Arrays.asList(Collections.<String, Object> singletonMap("id", "a1")),
					Arrays.asList(Collections.<String, Object> singletonMap("id", "u1")), null, Arrays.asList("type:x"));
			writer.writeTo("goods", map);
			writer.close();
		} finally {
			server.stop(0);
		}
		assertEquals(1, requests.size());
		String req = requests.get(0);
		assertTrue(req, req.startsWith("/solr/goods/update "));
		assertTrue(req, req.contains("<field name=\"id\">a1</field>"));
		assertTrue(req, req.contains("<field name=\"id\">u1</field>"));
		assertTrue(req, req.contains("<query>type:x</query>"));
	}
}
