package cn.melneria.search.common;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 索引更新器
 */
public interface IndexRunner {

	/**
	 * 获得索引的名字
	 * 
	 * @return
	 */
	public String getIndexName();

	/**
	 * 强制索引更新接口
	 * 
	 * @param addData 需要增加的数据
	 * @param updateData 需要更新的数据
	 * @param deleteKeys 需要删除的ID列表
	 */
	void updateData(List<Map<String, Object>> addData, List<Map<String, Object>> updateData, Collection<String> deleteKeys);

	/**
	 * 索引数据增加接口
	 */
	void addData(List<Map<String, Object>> datas);
	
	/**
	 * In BaseIndexRunner a zero-length call becomes an empty list and is rejected the same way.
	 */
	void addData(Map<String, Object>... datas);
	
	/**
	 * In BaseIndexRunner updates are written directly, with no listener callbacks.
	 */
	void updateData(List<Map<String, Object>> datas);
	
	void updateData(Map<String, Object>... datas);
	
	/**
	 * 索引数据删除接口
	 */
	void deleteData(Collection<String> keys);
	
	void deleteData(String... keys);
	
	/**
	 * 索引数据按条件删除接口
	 */
	void deleteDataByQuery(String... querys);
	
	void deleteDataByQuery(Collection<String> querys);
	
	/**
	 * A single-query delete that reports through beforeDelete and afterDelete, unlike
	 * deleteDataByQuery.
	 */
	void deleteByQuery(String query);

	/**
	 * 索引更新事件侦听器
	 * 
	 * @param listener
	 *            要绑定的侦听器
	 * @see IndexListener
	 * @see IndexListenerAdaptor
	 */
	void addIndexListener(IndexListener listener);

	/**
	 * 去除一个绑定的侦听器
	 * 
	 * @param listener
	 *            去除的侦听器
	 */
	void removeIndexListener(IndexListener listener);
	
	/**
	 * 关闭连接等操作
	 * 
	 */
	void close();
}
