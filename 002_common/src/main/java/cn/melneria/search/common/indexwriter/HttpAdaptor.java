/*
 * Contract for posting one index's JSON data, with an optional key, to a search server.
 */
package cn.melneria.search.common.indexwriter;

import cn.melneria.search.common.UpdateException;

public interface HttpAdaptor {
	/**
	 * 请求 指定的search service
	 */
	public void postData(String server,String indexName,String key,String jsonData) throws UpdateException;	
	
	public void close();
}
