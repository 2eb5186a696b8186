/*
 * Pages through a query by row offset, counting each processed row so the next page starts after
 * the rows already read.
 */
package cn.melneria.search.common.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * 使用limit分页的方式读数据库
 *
 */
public abstract  class OffsetPageDataReader extends DbDataReader {
	
	private static Logger logger = Logger.getLogger(OffsetPageDataReader.class);
	/**
	 * 分页查询起始偏移处
	 */
	private int offset = 0;

	public OffsetPageDataReader(Connection connection, int pageSize,
			DataProcessor processor) {
		super(connection, pageSize, processor);
	}

	@Override
	ResultSet loadResult(PreparedStatement stat) throws SQLException {
		this.setStatParams(stat, this.offset, this.pageSize);
		return stat.executeQuery();
	}
	
	/**
	 * 设置分页查询的参数
	 * @param stat 已经准备好的分页执行对象
	 * @param offset 相对于开始位置间隔行数
	 * @param pageSize 行数
	 * @throws SQLException 
	 */
	protected abstract void setStatParams(PreparedStatement stat, int offset, int pageSize) throws SQLException;
	
	@Override
	void readResult(ResultSet rs) throws SQLException, InterruptedException {
		// Counted before processing, so with pageSize 50 two full pages leave offset at 100 and
		// the third query asks from offset 100.
		offset++;
		super.readResult(rs);
	}

	@Override
	protected <E extends Exception> void handleError(E e) throws E {
		logger.error("Read database error"+reportCurrentInfo(),e);
		super.handleError(e);
	}

	@Override
	protected String reportCurrentInfo() {
		return super.reportCurrentInfo()+",DB row offset["+offset+"]";
	}
}
