/*
 * IndexListener that allows everything: each before-hook returns true, so no write is vetoed, and
 * each after-hook does nothing. Subclasses override only the callbacks they need.
 */
package cn.melneria.search.common;

import java.util.Collection;
import java.util.Map;

public class IndexListenerAdaptor implements IndexListener{

	public boolean beforeAdd(IndexRunner runner, IndexWriter writer, Collection<Map<String, Object>> datas) {
		return true;
	}

	public boolean beforeDelete(IndexRunner runner, IndexWriter writer, Collection<String> primaryKeys,String query) {
		return true;
	}

	public void afterAdd(IndexRunner runner, IndexWriter writer, Collection<Map<String, Object>> datas) {
	}

	public void afterDelete(IndexRunner runner, IndexWriter writer, Collection<String> keys,String query) {
	}

	@Override
	public boolean beforeDeleteByQuery(IndexRunner runner, IndexWriter writer, Collection<String> querys) {
		return true;
	}

	@Override
	public void afterDeleteByQuery(IndexRunner runner, IndexWriter writer, Collection<String> querys) {
	}
}
