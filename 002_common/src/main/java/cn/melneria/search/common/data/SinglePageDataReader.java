/*
 * Runs one query once: page size is 0 and hasMorePage always answers no, so readAndHasNextPage
 * reads every row, closes the statement and returns false.
 */
package cn.melneria.search.common.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class SinglePageDataReader extends DbDataReader {

	public SinglePageDataReader(Connection connection,
			DataProcessor processor) {
		super(connection, 0, processor);
	}

	@Override
	boolean hasMorePage(int lastResultCount) {
		return false;
	}

	/**
	 * 设置查询的参数
	 * @param stat 已经准备好的执行对象
	 */
	protected void setParameters(PreparedStatement stat){}
	
	@Override
	ResultSet loadResult(PreparedStatement stat) throws SQLException {
		setParameters(stat);
		return stat.executeQuery();
	}

}
