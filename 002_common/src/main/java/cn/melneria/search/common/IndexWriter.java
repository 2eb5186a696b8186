package cn.melneria.search.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.SimpleDateFormatSerializer;

import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 索引增量更新接口。将更新数据转换为json后交给具体实现写入，
 * 数据过大时会拆分成多次写入。
 */
public abstract class IndexWriter {

	/**
	 * The quoted 'Z' is literal text in the pattern, not a zone offset.
	 */
	protected static final String SOLR_TIME_EXPR = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	/**
	 * The limit counts UTF-8 bytes of the JSON: 5 * 1024 * 1024 = 5,242,880.
	 */
	private static final int MAX_JSON_SIZE = 5 * 1024 * 1024;

	/**
	 * Shared by all writers. Dates of these three classes are written with the pattern above
	 * instead of fastjson's default format.
	 */
	private static SerializeConfig config = new SerializeConfig();
	static {
		config.put(Timestamp.class, new SimpleDateFormatSerializer(SOLR_TIME_EXPR));
		config.put(Date.class, new SimpleDateFormatSerializer(SOLR_TIME_EXPR));
		config.put(java.util.Date.class, new SimpleDateFormatSerializer(SOLR_TIME_EXPR));
	}

	/**
	 * 具体的索引更新实现类
	 * 
	 * @param indexName 要更新的索引名
	 * @param jsonData 要写入的数据的json描述
	 * @throws UpdateException 更新异常
	 * @see UpdateException
	 */
	abstract protected void writeReal(String indexName, String jsonData) throws UpdateException;

	/**
	 * 将Map -> Json, 在底层写入
	 * 
	 * @see IndexWriter#writeReal(String, String)
	 */
	public void writeTo(String indexName, Map<String, Object> map) throws UpdateException {
		// Chunks are written in order: all add, then update, then deleteByQuery, then delete. A failure midway leaves
		// the earlier chunks already written.
		List<String> jsons = splitMapToJsons(map);
		for (String json : jsons) {
			writeReal(indexName, json);
		}
	}

	/**
	 * The documents of "add" and "update" as one collection, adds first: "update" holds whole
	 * documents too, which Solr replaces by their key. Without an "update" list it is "add" as given.
	 */
	protected static Object addAndUpdateDocs(Map<String, Object> map) {
		Object addData = map.get("add");
		Object updateData = map.get("update");
		if (updateData instanceof Collection) {
			List<Object> docs = new ArrayList<Object>((Collection<?>) updateData);
			if (addData instanceof Collection)
				docs.addAll(0, (Collection<?>) addData);
			addData = docs;
		}
		return addData;
	}

    @SuppressWarnings("unchecked")
	private List<String> splitMapToJsons(Map<String, Object> map) {
		List<String> ret = new ArrayList<String>();
		String jsonData = toJson(map);
		int dataSize = jsonData.getBytes(Charset.forName("UTF-8")).length;
		if (dataSize <= MAX_JSON_SIZE) {
			ret.add(jsonData);
			return ret;
		}
		// Reached only when the whole map is over the limit. Each part is then split on its own.
		ret.addAll(splitCollection("add", (Collection) map.get("add")));
		ret.addAll(splitCollection("update", (Collection) map.get("update")));
		ret.addAll(splitCollection("deleteByQuery", (Collection) map.get("deleteByQuery")));
		Object delete = map.get("delete");
		if (delete instanceof Collection) {
			ret.addAll(splitCollection("delete", (Collection) map.get("delete")));
		} else if (delete != null) {
			Map<String, Object> deleteMap = new HashMap<String, Object>(1);
			deleteMap.put("delete", delete);
			ret.add(toJson(deleteMap));
		}
		return ret;
	}

	private List<String> splitCollection(String key, Collection c) {
		if (c == null || c.size() == 0) {
			return Collections.emptyList();
		}
		List<String> ret = new ArrayList<String>();
		Map<String, Object> outMap = new HashMap<String, Object>(1);
		outMap.put(key, c);
		String json = toJson(outMap);
		int dataSize = json.getBytes(Charset.forName("UTF-8")).length;
		if (dataSize <= MAX_JSON_SIZE) {
			ret.add(json);
			return ret;
		}
		// 单条数据已超限，无法再拆分
		if (c.size() == 1) {
			throw new UpdateException("Single data size is over limit[" + MAX_JSON_SIZE + "]", null);
		}
		// Halving keeps the order: 5 items give the first 2 and the last 3. The recursion stops
		// once a half fits.
		Collection c1 = new ArrayList();
		Collection c2 = new ArrayList();
		int index = 0;
		for (Object obj : c) {
			if (index < c.size() / 2) {
				c1.add(obj);
			} else {
				c2.add(obj);
			}
			index++;
		}
		ret.addAll(splitCollection(key, c1));
		ret.addAll(splitCollection(key, c2));
		return ret;
	}

	/**
	 * 有些 IndexWriter 可能在更新完成后需要关闭清理资源，这里提供一个关闭方法 <code>close()</code>
	 */
	public abstract void close();

	protected static final String toJson(Object obj) {
		// Date对象按 yyyy-MM-dd'T'HH:mm:ss'Z' 格式输出，供Solr识别。
		return JSON.toJSONString(obj, config);
	}
}
