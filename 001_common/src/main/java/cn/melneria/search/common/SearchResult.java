/*
 * Read-only view of a search outcome: the total number of hits and the matched documents, each as
 * a map from field name to value.
 */
package cn.melneria.search.common;

import java.util.List;
import java.util.Map;

public interface SearchResult {
	/**
	 * 获取命中的文档总数
	 * @return
	 */
	long getTotal();
	
	/**
	 * 获取搜索到的文档对象列表
	 * 
	 * @return
	 */
	List<? extends Map<String, Object>> getDocuments();

}
