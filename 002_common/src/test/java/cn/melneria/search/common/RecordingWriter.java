package cn.melneria.search.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An IndexWriter of the tests: keeps every JSON chunk it is asked to write, parsed back.
 */
public class RecordingWriter extends IndexWriter {

	public final List<JSONObject> written = Collections.synchronizedList(new ArrayList<JSONObject>());

	@Override
	protected void writeReal(String indexName, String jsonData) {
		written.add(JSON.parseObject(jsonData));
	}

	@Override
	public void close() {
	}
}
