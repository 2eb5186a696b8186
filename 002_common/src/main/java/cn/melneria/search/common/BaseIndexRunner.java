/*
 * Binds one index name to a default IndexWriter and turns each add, update, delete or
 * delete-by-query call into a single map keyed "add", "update", "delete" or "deleteByQuery", which
 * goes to writeTo in one call. Add and delete calls first reject empty input. They then ask each
 * registered IndexListener in order; the first false ends the call silently, and after a normal
 * write the matching after-callbacks run. The updateData methods skip both the checks and the
 * listeners. Overloads with an explicit writer let one call use another writer, and listeners
 * receive that writer.
 */
package cn.melneria.search.common;

import cn.melneria.search.common.indexwriter.HttpIndexWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 原始索引更新器
 * <p/>
 * 这个更新器处理单个索引对象的增加、更新和删除操作。
 * 所有更新事件都是由调用方主动触发的。
 */
public class BaseIndexRunner implements IndexRunner {
	/**
	 * Name passed to every writeTo call; the constructor checks it is non-empty and it is never
	 * changed afterwards.
	 */
	private String indexName;

	/**
	 * Default writer for the overloads without a writer argument, and the only writer closed by
	 * close().
	 */
	private IndexWriter writer;

	/**
	 * A null or empty name throws IllegalArgumentException; a null writer is replaced by an
	 * HttpIndexWriter built with a null argument.
	 */
	public BaseIndexRunner(String indexName, IndexWriter writer) {
		if (indexName == null || indexName.length() == 0) {
			throw new IllegalArgumentException("indexName can't be empty");
		}
		this.indexName = indexName;
		if (writer == null) {
			this.writer = new HttpIndexWriter(null);
		} else {
			this.writer = writer;
		}
	}

	public BaseIndexRunner(String indexName) {
		this(indexName, null);
	}

	/**
	 * 获得索引的名字
	 * 
	 * @return
	 */
	public String getIndexName() {
		return indexName;
	}

	/**
	 * 强制索引更新接口
	 * 
	 * @param addData
	 *            需要增加的数据
	 * @param updateData
	 *            需要更新的数据
	 * @param deleteKeys
	 *            需要删除的ID列表
	 */
	public void updateData(List<Map<String, Object>> addData, List<Map<String, Object>> updateData,
			Collection<String> deleteKeys) {
		// Writes all three parts in one map and one writeTo call, without empty checks or
		// listeners; a null argument only drops its key, e.g. (null, null, ["7"]) writes
		// {"delete":["7"]}.
		updateData(writer, addData, updateData, deleteKeys);
	}

	/**
	 * 强制索引更新接口
	 * 
	 * @param writer
	 * @param addData
	 *            需要增加的数据
	 * @param updateData
	 *            需要更新的数据
	 * @param deleteKeys
	 *            需要删除的ID列表
	 */
	public void updateData(IndexWriter writer, List<Map<String, Object>> addData,
			List<Map<String, Object>> updateData, Collection<String> deleteKeys) {
		writer.writeTo(getIndexName(), updateDataToMap(addData, updateData, deleteKeys));
	}

	/**
	 * 索引数据增加接口
	 */
	public void addData(List<Map<String, Object>> datas) {
		addData(writer, datas);
	}

	/**
	 * 索引数据增加接口
	 */
	public void addData(IndexWriter writer, List<Map<String, Object>> datas) {
		if (CollectionUtils.isEmpty(datas)) {
			throw new IllegalArgumentException("Data to add can't be empty");
		}
		// A false from any listener returns without writing and without after-callbacks; an
		// exception thrown by a listener propagates and likewise prevents the write.
		if (!onBeforeAdd(writer, datas)) {
			return;
		}
		writer.writeTo(getIndexName(), updateDataToMap(datas, null, null));
		// Reached only when writeTo returned normally; an UpdateException from the writer skips
		// the after-callbacks.
		onAfterAdd(writer, datas);
	}

	public void addData(Map<String, Object>... datas) {
		addData(writer, datas);
	}

	/**
	 * An empty varargs array becomes an empty list and so fails the empty check in addData.
	 */
	public void addData(IndexWriter writer, Map<String, Object>... datas) {
		addData(writer, Arrays.asList(datas));
	}

	public void updateData(List<Map<String, Object>> datas) {
		// Bypasses listeners and the empty check, so an empty list is still written as
		// {"update":[]}.
		writer.writeTo(getIndexName(), updateDataToMap(null, datas, null));
	}

	public void updateData(Map<String, Object>... datas) {
		writer.writeTo(getIndexName(), updateDataToMap(null, Arrays.asList(datas), null));
	}

	/**
	 * 索引数据删除接口
	 */
	public void deleteData(Collection<String> keys) {
		deleteData(writer, keys);
	}

	/**
	 * 索引数据删除接口
	 */
	public void deleteData(IndexWriter writer, Collection<String> keys) {
		if (CollectionUtils.isEmpty(keys)) {
			throw new IllegalArgumentException("Keys to delete can't be empty");
		}
		if (!onBeforeDelete(writer, keys, null)) {
			return;
		}
		writer.writeTo(getIndexName(), updateDataToMap(null, null, keys));
		onAfterDelete(writer, keys, null);
	}

	public void deleteData(String... keys) {
		deleteData(writer, keys);
	}

	public void deleteData(IndexWriter writer, String... keys) {
		deleteData(writer, Arrays.asList(keys));
	}

	/**
	 * Differs from deleteDataByQuery: it writes {"delete":{"query":q}} and uses the
	 * beforeDelete/afterDelete hooks with null keys, not the ByQuery hooks.
	 */
	public void deleteByQuery(String query) {
		deleteByQuery(writer, query);
	}
	
	/**
	 * 索引数据按条件删除接口
	 */
	public void deleteDataByQuery(Collection<String> querys) {
		deleteDataByQuery(writer, querys);
	}

	public void deleteDataByQuery(String... querys) {
		deleteDataByQuery(writer, Arrays.asList(querys));
	}
	
	/**
	 * 索引数据按条件删除接口
	 */
	public void deleteDataByQuery(IndexWriter writer, Collection<String> querys) {
		if (CollectionUtils.isEmpty(querys)) {
			throw new IllegalArgumentException("Delete query can't be empty");
		}
		if (!onBeforeDeleteByQuery(writer, querys)) {
			return;
		}
		// The queries go under "deleteByQuery", a key the three-argument updateDataToMap never
		// sets.
		writer.writeTo(getIndexName(), updateDataToMap(null, null, null, querys));
		onAfterDeleteByQuery(writer, querys);
	}
	
	/**
	 * 根据查询删除数据
	 * @param writer
	 * @param query
	 */
	public void deleteByQuery(IndexWriter writer, String query) {
		if (StringUtils.isBlank(query)) {
			throw new IllegalArgumentException("Delete query can't be empty");
		}
		if (!onBeforeDelete(writer, null, query)) {
			return;
		}
		Map<String, Object> jsonMap = new HashMap<>(1);
		Map<String, Object> deleteMap = new HashMap<>(1);
		// The delete value here is a map, not a collection, so IndexWriter writes it as one
		// separate chunk when it splits a large payload.
		deleteMap.put("query", query);
		jsonMap.put("delete", deleteMap);
		writer.writeTo(getIndexName(), jsonMap);
		onAfterDelete(writer, null, query);
	}

	/**
	 * 构件一个索引更新对象
	 * 
	 * @param addData
	 *            添加
	 * @param updateData
	 *            更新
	 * @param deleteKeys
	 *            删除
	 * @return
	 */
	public static Map<String, Object> updateDataToMap(List<Map<String, Object>> addData,
			List<Map<String, Object>> updateData, Collection<String> deleteKeys) {
		return updateDataToMap(addData, updateData, deleteKeys, null);
	}

	/**
	 * 构件一个索引更新对象
	 * @param addData
	 * @param updateData
	 * @param deleteKeys
	 * @param deleteQuerys
	 * @return
	 */
	public static Map<String, Object> updateDataToMap(List<Map<String, Object>> addData,
			List<Map<String, Object>> updateData, Collection<String> deleteKeys,
			Collection<String> deleteQuerys) {
		// Only non-null arguments get a key, while empty collections are kept, so ([], null, null)
		// gives {"add":[]}; the given collections are put in by reference.
		Map<String, Object> jsonMap = new HashMap<String, Object>();
		if (addData != null) {
			jsonMap.put("add", addData);
		}
		if (updateData != null) {
			jsonMap.put("update", updateData);
		}
		if (deleteKeys != null) {
			jsonMap.put("delete", deleteKeys);
		}
		if (deleteQuerys != null) {
			jsonMap.put("deleteByQuery", deleteQuerys);
		}
		return jsonMap;
	}

	/**
	 * Listeners run in registration order; registering one twice makes it run twice, and remove
	 * drops a single occurrence. Every access locks on this list.
	 */
	private List<IndexListener> listeners = new ArrayList<IndexListener>();

	public void addIndexListener(IndexListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeIndexListener(IndexListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	protected boolean onBeforeAdd(IndexWriter writer, Collection<Map<String, Object>> datas) {
		synchronized (listeners) {
			// The lock is held while callbacks run, so another thread adding or removing a
			// listener waits for the loop; the first false ends the loop and later listeners are
			// not asked.
			for (IndexListener listener : listeners) {
				if (!listener.beforeAdd(this, writer, datas)) {
					return false;
				}
			}
		}
		return true;
	}

	protected boolean onBeforeDelete(IndexWriter writer, Collection<String> keys, String query) {
		synchronized (listeners) {
			for (IndexListener listener : listeners) {
				if (!listener.beforeDelete(this, writer, keys, query)) {
					return false;
				}
			}
		}
		return true;
	}

	protected boolean onBeforeDeleteByQuery(IndexWriter writer, Collection<String> querys) {
		synchronized (listeners) {
			for (IndexListener listener : listeners) {
				if (!listener.beforeDeleteByQuery(this, writer, querys)) {
					return false;
				}
			}
		}
		return true;
	}

	protected void onAfterAdd(IndexWriter writer, List<Map<String, Object>> datas) {
		synchronized (listeners) {
			for (IndexListener listener : listeners) {
				// After-callbacks cannot veto; every listener is called unless one throws, which
				// skips the rest.
				listener.afterAdd(this, writer, datas);
			}
		}
	}

	protected void onAfterDelete(IndexWriter writer, Collection<String> keys, String query) {
		synchronized (listeners) {
			for (IndexListener listener : listeners) {
				listener.afterDelete(this, writer, keys, query);
			}
		}

	}

	protected void onAfterDeleteByQuery(IndexWriter writer, Collection<String> querys) {
		synchronized (listeners) {
			for (IndexListener listener : listeners) {
				listener.afterDeleteByQuery(this, writer, querys);
			}
		}
	}
	
	@Override
	public String toString() {
		return "IndexRunner For [" + indexName + "]";
	}

	/**
	 * Closes only the default writer; writers passed to the overloads are left to the caller.
	 */
	public void close() {
		writer.close();
	}

}
