/*
 * Turns one index-change map into a single SolrJ update request sent straight to Solr, through
 * either a ZooKeeper-aware cloud client or a load-balanced HTTP client chosen at construction.
 * Added documents, id deletions and query deletions all go into the same request, which also
 * carries a commit. The request is processed once, and a non-zero Solr status or any failure
 * becomes an UpdateException.
 */
package cn.melneria.search.common;

import java.lang.reflect.Array;
import java.net.MalformedURLException;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.impl.CloudSolrServer;
import org.apache.solr.client.solrj.impl.LBHttpSolrServer;
import org.apache.solr.client.solrj.request.AbstractUpdateRequest;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.SolrInputField;

/**
 * 使用该类可以将索引构造直接业务程序耦合在一起，不需要依赖于独立的Update服务
 * 这种方式可以减少一次http调用，
 * 它只适用于使用方也是Java编程方式。
 * 
 */
public class DirectSolrIndexWriter extends IndexWriter {
	private SolrServer server;

	/**
	 * Cloud mode needs both useCloud and a non-null zkHost; otherwise the server list is
	 * load-balanced, so useCloud with a null zkHost quietly uses the servers.
	 */
	public DirectSolrIndexWriter(String zkHost, boolean useCloud, String... servers) throws MalformedURLException {
		if (useCloud && zkHost != null) {
			this.server = new CloudSolrServer(zkHost);
		} else {
			this.server = new LBHttpSolrServer(servers);
		}
	}

	public DirectSolrIndexWriter(String... servers) throws MalformedURLException {
		this(null, false, servers);
	}

	@Override
	protected void writeReal(String catalog, String jsonData) throws UpdateException {
	}

	@Override
	public void writeTo(String indexName, Map<String, Object> map) throws UpdateException {
		UpdateRequest request = new UpdateRequest();
		// The index name becomes the request path, e.g. indexName "goods" posts to
		// "/goods/update".
		request.setPath("/" + indexName + "/update");
		// The commit travels with this same request, and both wait flags are false, so the call
		// returns without waiting for a flush or a new searcher.
		request.setAction(AbstractUpdateRequest.ACTION.COMMIT, false, false);

		// Only a Collection result becomes documents. Each element must be a Map whose keys become
		// field names through String.valueOf and whose values get boost 1.0; any other result adds
		// nothing.
		Object addData = addAndUpdateDocs(map);
		if (addData instanceof Collection) {
			for (Object v : (Collection<?>) addData) {
				SolrInputDocument doc = new SolrInputDocument();
				Map<Object, Object> addMap = (Map<Object, Object>) v;
				for (Map.Entry<Object, Object> e : addMap.entrySet()) {
					SolrInputField field = new SolrInputField(String.valueOf(e.getKey()));
					field.setValue(e.getValue(), 1.0f);
					doc.put(String.valueOf(e.getKey()), field);
				}
				request.add(doc);
			}
		}

		Object delete = map.get("delete");
		if (delete != null) {
			if (delete instanceof Collection) { // 删除一组id
				for (Object id : (Collection<?>) delete) {
					request.deleteById(String.valueOf(id));
				}
			} else if (delete.getClass().isArray()) { // 删除一个数组id
				int len = Array.getLength(delete);
				for (int i = 0; i < len; i++) {
					request.deleteById(String.valueOf(Array.get(delete, i)));
				}
			} else if (delete instanceof Map) { // 按查询条件删除
				String query = (String) ((Map<?, ?>) delete).get("query");
				if (StringUtils.isNotEmpty(query)) {
					request.deleteByQuery(query);
				}
			}
		}

		// Extra query deletions are taken only from a Collection, with each element turned into a
		// string.
		Object deleteQuerys = map.get("deleteByQuery");
		if (deleteQuerys instanceof Collection) {
			for (Object query : (Collection<?>) deleteQuerys) {
				request.deleteByQuery(String.valueOf(query));
			}
		}

		try {
			UpdateResponse rsp = request.process(server);
			if (rsp.getStatus() != 0) {
				throw new UpdateException("Solr response a error code", String.valueOf(rsp.getStatus()));
			}
		} catch (UpdateException e) {
			throw e;
		} catch (Exception e) {
			throw new UpdateException(e, "SOLR_ERROR");
		}
	}

	@Override
	public void close() {
		// Shuts down the underlying SolrJ client; the writer cannot send requests after this.
		server.shutdown();
	}

}
