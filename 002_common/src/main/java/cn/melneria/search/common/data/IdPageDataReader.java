/*
 * Pages through a query by id: each row's id is recorded in readResult before the row is
 * processed, and the next page is requested from the last recorded id. The starting id comes from
 * getInitId, called in the constructor.
 */
package cn.melneria.search.common.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * 通过主键-按id为条件查询分页的方式读数据库，注意id大小决定记录大小为主要思路，要求id保证递增性
 *
 * @param <T> id类型
 */
public  abstract class IdPageDataReader<T extends Comparable<?>> extends DbDataReader {

	private static Logger logger = Logger.getLogger(IdPageDataReader.class);
	
	private T minId;

	public IdPageDataReader(Connection connection, int pageSize,
			DataProcessor processor) {
		super(connection, pageSize, processor);
		this.minId = getInitId();
	}

	@Override
	ResultSet loadResult(PreparedStatement stat) throws SQLException {
		setStatParams(stat, this.minId, pageSize);
		return stat.executeQuery();
	}

	/**
	 * 设置查询sql的参数，从id为baseId的位置起读取pageSize条数据
	 * @param stat
	 * @param baseId 
	 * @param pageSize
	 */
	protected abstract void setStatParams(PreparedStatement stat, T baseId, int pageSize) throws SQLException;

	@Override
	void readResult(ResultSet rs) throws SQLException, InterruptedException {
		T currentMindId = getCurrentId(rs);
		// A null id would lose the paging position, so it stops the read with a RuntimeException,
		// which readAndHasNextPage does not pass to handleError.
		if(currentMindId == null){
			throw new RuntimeException("Extracted currentid is null");
		}
		// After a page of ids 101 to 200 the next query starts from 200; whether that row comes
		// back again depends on the SQL bound in setStatParams.
		this.minId = currentMindId;
		super.readResult(rs);
	}

	/**
	 * 得到初始开始的id值
	 * @return 初始id为基准分页查询
	 */
	protected abstract T getInitId();

	/**
	 * 得到当前读取数据的主键id，一般为最大id
	 * @return id
	 */
	protected abstract T getCurrentId(ResultSet rs)  throws SQLException;

	@Override
	protected <E extends Exception> void handleError(E e) throws E {
		logger.error("Read database error ,"+reportCurrentInfo(),e);
		super.handleError(e);
	}

	@Override
	protected String reportCurrentInfo() {
		return super.reportCurrentInfo() +",current read from id["+minId+"](inclusive)";
	}
}
