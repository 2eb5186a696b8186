/*
 * Index writer that sends each JSON document to a search server through an HttpAdaptor. The
 * constructors fill in a default server address and, unless one is given, the shared
 * DefaultComplexHttpAdaptor. writeReal looks up the key for the index and posts the data. It
 * retries only while the failure's deepest cause is an IOException.
 */
package cn.melneria.search.common.indexwriter;

import cn.melneria.search.common.IndexWriter;
import cn.melneria.search.common.UpdateException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpIndexWriter extends IndexWriter {

	private static final Logger logger = LoggerFactory.getLogger(HttpIndexWriter.class);	

	
	private static final String UPDATE_URL = "http://search.example/update.jsp?req_enc=utf-8";

	private String adminServer;
	/**
	 * Copied from the caller's map, so later changes to that map are not seen; an index with no
	 * entry posts a null key.
	 */
	private Map<String, String> keyMap = new HashMap<String, String>();
	
	private HttpAdaptor adaptor;
	
	public HttpIndexWriter(Map<String, String> keyMap) {
		this(UPDATE_URL, keyMap,DefaultComplexHttpAdaptor.getInstance());
	}

	public HttpIndexWriter(Map<String, String> keyMap,HttpAdaptor adaptor) {
		this(UPDATE_URL, keyMap, adaptor);
	}
	
	public HttpIndexWriter(String adminServer, Map<String, String> keyMap) {
		this(adminServer, keyMap, DefaultComplexHttpAdaptor.getInstance());
	}
	
	public HttpIndexWriter(String adminServer, Map<String, String> keyMap, HttpAdaptor adaptor) {
		if(StringUtils.isBlank(adminServer)){
			this.adminServer = UPDATE_URL;
		}else{
			this.adminServer = adminServer;
		}
		if(keyMap != null){
			this.keyMap.putAll(keyMap);
		}
		
		// A null adaptor makes construction fail.
		if(adaptor == null){
			throw new IllegalArgumentException("http adaptor");
		}
		this.adaptor = adaptor;
	}
	
	
	@Override
	protected void writeReal(String indexName, String jsonData)
			throws UpdateException {
		
		// At most three posts, retried only when the deepest cause is an IOException, after 3, 6
		// and 9 seconds. The sleep also follows the third failure, and then the last error is
		// thrown.
		int maxRetry = 3;
		UpdateException error = null;
		for (int i = 0; i < maxRetry; i++) {
			try {
				adaptor.postData(adminServer,indexName,keyMap.get(indexName), jsonData);
				error = null;
				break;
			} catch (UpdateException e) {
				error = e;
				Throwable root = getRoot(e);
				if(root instanceof IOException){
					logger.warn("Post index data occur a io error ,will retry again",e);
					try {
						Thread.sleep(3000 + 3000*i);
					} catch (InterruptedException ie) {
						throw new UpdateException(ie,"OperateInterrupted");
					}
				}else{//not io error , not retry
					throw e;
				}
			}
		}
		
		if(error != null){
			throw error;
		}
	}

	/**
	 * Walks getCause down to the deepest throwable and stops at a self-referencing cause, so the
	 * loop always ends.
	 */
	private static Throwable getRoot(UpdateException ue){
		Throwable root = ue;
		while(root.getCause() != null && root.getCause() != root){
			root = root.getCause();
		}
		return root;
	}
	
	@Override
	public void close() {
		adaptor.close();
	}

	
	@Override
	public String toString(){
		return "HttpIndexWriter - targetServer["+adminServer+"]";
	}
	
}
