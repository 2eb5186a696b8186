package cn.melneria.search.common;

import java.util.Collection;
import java.util.Map;

/**
 * 索引侦听器接口
 * <p/>
 * <p>
 * <b>注：</b>回调函数中的<code>IndexWriter</code> 是本次实际执行写入的 writer，
 * 不一定是索引更新器默认使用的 writer
 * </p>
 */
public interface IndexListener {

	/**
	 * 当索引更新器<code>runner</code>准备写入索引之前触发这个事件，可以通过抛出异常 或返回false来阻止这个动作
	 * 
	 * @param runner
	 *            索引更新器
	 * @param writer
	 *            索引增量更新的实际操作Writer
	 * @param datas
	 *            一次要写入的数据
	 * @return 返回false的时候，将阻止这次写入动作的执行
	 */
	boolean beforeAdd(IndexRunner runner, IndexWriter writer, Collection<Map<String, Object>> datas);

	/**
	 * 见上一个方法，删除时，只需要主键的唯一标识或删除条件
	 * 
	 * @param runner
	 *            索引更新器
	 * @param writer
	 *            索引增量更新的实际操作Writer
	 * @param primaryKeys
	 *            只包括主键
	 * @param query
	 *            删除条件
	 * @return 返回false的时候，将阻止这次写入动作的执行
	 */
	boolean beforeDelete(IndexRunner runner, IndexWriter writer, Collection<String> primaryKeys, String query);

	/**
	 * Used by deleteDataByQuery with the whole query list; beforeDelete is not called on that
	 * path. Returning false or throwing stops the write.
	 */
	boolean beforeDeleteByQuery(IndexRunner runner, IndexWriter writer, Collection<String> querys);
	
	/**
	 * 在成功增量更新了索引之后，这个方法会被调用
	 * 
	 * @param runner
	 *            索引更新器
	 * @param writer
	 *            索引增量更新的实际操作Writer
	 * @param datas
	 *            一次要写入的数据
	 */
	void afterAdd(IndexRunner runner, IndexWriter writer, Collection<Map<String, Object>> datas);

	/**
	 * 意义类似 <code>afterAdd</code>
	 * 
	 * @param runner
	 *            索引更新器
	 * @param writer
	 *            索引增量更新的实际操作Writer
	 * @param keys
	 *            一次要删除的键值列表
	 * @param query
	 *            删除条件
	 */
	void afterDelete(IndexRunner runner, IndexWriter writer, Collection<String> keys, String query);

	/**
	 * Called only when the write returned without an exception, and never after a veto.
	 */
	void afterDeleteByQuery(IndexRunner runner, IndexWriter writer, Collection<String> querys);
	
}
