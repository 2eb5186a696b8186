/*
 * Lets a reader build one result per record. The reader calls startRead with the record's kind,
 * then processField for each decoded value, then getReuslt. Entry holds the kind plus either a
 * per-record document for appended data or a single value for deletes. Processors supplies two
 * such callbacks: one gathers fields into a HashMap, the other into a SolrInputDocument.
 */
package cn.melneria.search.common.indexwriter.xformat;

import java.util.HashMap;
import java.util.Map;

import org.apache.solr.common.SolrInputDocument;

public interface ReaderProcessor<A> {

	/**
	 * APPEND_DATA records carry named fields; DELETE and QUERY_DELETE records carry one value with
	 * a null key.
	 */
	public enum DataType {
		APPEND_DATA, DELETE, QUERY_DELETE
	}

	/**
	 * 读取每条数据的时候都会调用一次
	 * 
	 * @param dataType
	 *            数据类型
	 */
	public void startRead(DataType dataType);

	/**
	 * 读取每条数据的每列时候都会调用一次,如果是删除数据，那么key为null
	 * 
	 * @param key
	 *            列取回来的原生KEY
	 * @param value
	 *            读回来的value,一般类型为jdk支持的类型
	 */
	public void processField(String key, Object value);

	/**
	 * 每条数据需要返回的结果对象
	 * 
	 * @return 一般返回map,或者solrDoc,根据实现
	 */
	public Entry<A> getReuslt();

	/**
	 * 存放每条数据的结果
	 *
	 * @param <A>
	 *            自定义的appendData类型
	 */
	public final static class Entry<A> {

		/**
		 * Only appended records fill appendData; deletes put their single value in data.
		 */
		private DataType dataType;
		private A appendData;
		private Object data;

		public DataType getDataType() {
			return dataType;
		}

		public void setDataType(DataType dataType) {
			this.dataType = dataType;
		}

		public A getAppendData() {
			return appendData;
		}

		public void setAppendData(A data) {
			this.appendData = data;
		}

		public Object getData() {
			return data;
		}

		public void setData(Object data) {
			this.data = data;
		}

		@Override
		public String toString() {
			return "Entry [dataType=" + dataType + ", appendData=" + appendData + ", data=" + data + "]";
		}

	}

	/**
	 * Each returned processor keeps the current entry in a field, so one instance should serve one
	 * reader at a time.
	 */
	public class Processors {

		public static ReaderProcessor<Map<String, Object>> newMapProcessor() {
			return new ReaderProcessor<Map<String, Object>>() {

				private Entry<Map<String, Object>> current;

				@Override
				public void startRead(DataType type) {
					// A fresh Entry per record keeps an earlier returned result from being changed
					// by later reads. startRead must come first, as current is null until then.
					current = new Entry<>();
					current.setDataType(type);
					if (type == DataType.APPEND_DATA)
						current.setAppendData(new HashMap<String, Object>());
				}

				@Override
				public void processField(String key, Object val) {
					// For deletes each call replaces data, so only the last value is kept.
					if (current.getDataType() == DataType.APPEND_DATA)
						current.getAppendData().put(key, val);
					else
						current.setData(val);
				}

				@Override
				public Entry<Map<String, Object>> getReuslt() {
					return current;
				}

			};
		}

		public static ReaderProcessor<SolrInputDocument> newSolrProcessor() {
			return new ReaderProcessor<SolrInputDocument>() {

				private Entry<SolrInputDocument> current;

				@Override
				public void startRead(DataType type) {
					current = new Entry<>();
					current.setDataType(type);
					// Only appended records get a document; delete entries leave appendData null.
					if (type == DataType.APPEND_DATA)
						current.setAppendData(new SolrInputDocument());
				}

				@Override
				public void processField(String key, Object val) {
					// setField replaces any earlier value stored under the same key.
					if (current.getDataType() == DataType.APPEND_DATA)
						current.getAppendData().setField(key, val);
					else
						current.setData(val);
				}

				@Override
				public Entry<SolrInputDocument> getReuslt() {
					return current;
				}

			};
		}

	}

}
