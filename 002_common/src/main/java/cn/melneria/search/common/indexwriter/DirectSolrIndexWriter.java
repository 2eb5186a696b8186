/*
 * Writes index changes straight to Solr through SolrJ, either to a ZooKeeper-managed cluster or to
 * a load-balanced list of server URLs. writeTo turns one change map into a single UpdateRequest.
 * That request holds the documents from addAndUpdateDocs, then the deletes by id and by query,
 * plus a commit, and it is sent in one call. close shuts the SolrServer down.
 */
package cn.melneria.search.common.indexwriter;

import cn.melneria.search.common.IndexWriter;
import cn.melneria.search.common.UpdateException;

import java.lang.reflect.Array;
import java.net.MalformedURLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.impl.BinaryRequestWriter;
import org.apache.solr.client.solrj.impl.CloudSolrServer;
import org.apache.solr.client.solrj.impl.LBHttpSolrServer;
import org.apache.solr.client.solrj.request.AbstractUpdateRequest;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.SolrInputField;

public class DirectSolrIndexWriter extends IndexWriter {

	/**
	 * Either a CloudSolrServer or an LBHttpSolrServer, fixed in the constructor; writeTo branches
	 * on which one it is.
	 */
	private SolrServer server;
	/**
	 * Cloud mode needs both useCloud and a non-null zkHost; otherwise the server URLs are used, so
	 * (null, true, urls) still builds the load-balanced client.
	 */
	public DirectSolrIndexWriter(String zkHost,boolean useCloud,String... servers) throws MalformedURLException {
		// The binary writer sends documents and deletes in one request; SolrJ's XML writer gives
		// two roots, which Solr refuses.
		if(useCloud && zkHost != null ){
			CloudSolrServer cloud = new CloudSolrServer(zkHost);
			cloud.setRequestWriter(new BinaryRequestWriter());
			server = cloud;
		}else{
			LBHttpSolrServer lb = new LBHttpSolrServer();
			lb.setRequestWriter(new BinaryRequestWriter());
			for (String url : servers) {
				lb.addSolrServer(url);
			}
			server = lb;
		}
	}

	public DirectSolrIndexWriter(String... servers) throws MalformedURLException {
		this(null,false, servers);
	}

	@Override
	protected void writeReal(String indexName, String jsonData)
			throws UpdateException {
	}

	@Override
	@SuppressWarnings({"rawtypes","unchecked"})
	public void writeTo(String indexName, Map<String, Object> map)throws UpdateException {
		UpdateRequest request = new UpdateRequest();
		// The index name becomes a path segment, e.g. "news" gives "/news/update"; in the cloud it is
		// the collection.
		if (server instanceof CloudSolrServer) {
			request.setParam("collection", indexName);
		} else {
			request.setPath("/" + indexName + "/update");
		}
		// Asks for a commit without waiting for a flush or a new searcher, so the call can return
		// before the changes are searchable.
		request.setAction(AbstractUpdateRequest.ACTION.COMMIT, false, false);

		// Only a Collection result is used, and each element must be a Map. Each entry becomes one
		// field named String.valueOf(key) with boost 1.0, e.g. {id=7, title=x} gives the fields
		// "id" and "title".
		Object addData = addAndUpdateDocs(map);
		if(addData instanceof Collection){
			Iterator itr = ((Collection) addData).iterator();
			while (itr.hasNext()) {
				Object v = itr.next();
				SolrInputDocument doc = new SolrInputDocument();
				Map<Object,Object> addMap = (Map)v;
				SolrInputField field = null;
				Iterator<Map.Entry<Object, Object>> entryIter = addMap.entrySet().iterator();
				while(entryIter.hasNext()){
					Map.Entry<Object, Object> e = entryIter.next();	
					field = new SolrInputField(String.valueOf(e.getKey()));
					field.setValue(e.getValue(), 1.0f);
					doc.put(String.valueOf(e.getKey()),field); 
				}
				request.add(doc);	
			}
		}

		
		// "delete" may be a Collection or array of ids, each sent as String.valueOf(id), or a Map
		// whose non-empty "query" value becomes a delete-by-query; other types add nothing.
		Object delete = map.get("delete");
		if(delete != null){
			if(delete instanceof Collection){
				for (Iterator itor = ((Collection)delete).iterator(); itor.hasNext();) {
					Object id = itor.next();
					request.deleteById(String.valueOf(id));
				}	
			}else if(delete.getClass().isArray()){
				int len = Array.getLength(delete);
				for(int i=0; i<len; i++){
					request.deleteById(String.valueOf(Array.get(delete, i)));
				}	
			}else if(delete instanceof Map){
				String query = (String)((Map)delete).get("query");
				if(StringUtils.isNotEmpty(query)){
					request.deleteByQuery(query);
				}
			}
		}
		
		// Each element becomes a query via String.valueOf; a value that is not a Collection is
		// ignored.
		Object deleteQuerys = map.get("deleteByQuery");
		if (deleteQuerys instanceof Collection) {
			for (Object query : (Collection<?>) deleteQuerys) {
				request.deleteByQuery(String.valueOf(query));
			}
		}

		// A non-zero status ends as UpdateException with that status as its code, every other
		// failure with code SOLR_ERROR.
		try {
			UpdateResponse rsp = request.process(server);
			if(rsp.getStatus() != 0){
				throw new UpdateException("Solr response a error code",String.valueOf(rsp.getStatus()));
			}
		} catch (UpdateException e) {
			throw e;
		} catch (Exception e) {
			throw new UpdateException(e,"SOLR_ERROR");
		}
	}

	public void close() {
		server.shutdown();
	}

	
}
