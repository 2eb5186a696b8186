package cn.melneria.search.common.data.value;

import java.sql.Timestamp;
import java.util.Date;

/**
 * 数据源接口，用来简化索引创建过程中数据来源的处理：
 * 先调用{@code moveToNext()}移动到下一条数据，再根据key读取该条数据的值
 */
public interface ValueSource {

	/**
	 * 根据key从当前数据中获取值
	 * 
	 * @param key
	 *            必须保证正确的调用顺序：{@code moveToNext()==true}之后再读取值
	 * @return value
	 */
	int getInt(String key);

	/**
	 * The remaining getters follow the same rule: read only after moveToNext() returned true.
	 */
	long getLong(String key);

	byte getByte(String key);

	double getDouble(String key);

	short getShort(String key);

	String getString(String key);

	Date getDate(String key);

	Timestamp getTimestamp(String key);

	/**
	 * 移动到下一个节点，在读取值之前需要调用
	 * 
	 * @return 成功获取第一个值/成功到下一个值时返回true，否则返回false
	 */
	boolean moveToNext();

}
