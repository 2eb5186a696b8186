/*
 * Reads one query's results page by page and passes each row to a DataProcessor, with subclasses
 * giving the SQL and how a page is loaded. readAndHasNextPage prepares the statement lazily, loads
 * a page, counts and processes its rows, and reports whether another page follows, so callers loop
 * on it until it returns false. Paging subclasses move their position forward inside readResult,
 * row by row.
 */
package cn.melneria.search.common.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public abstract class DbDataReader {
	private static Logger logger = Logger.getLogger(DbDataReader.class);
	
	private DataProcessor processor;

	protected Connection connection;

	/**
	 * 分页大小，所有sql用这个大小分页展示数据
	 */
	protected int pageSize;

	/**
	 * 前一页加载的结果个数
	 */
	private int lastPageCount = 0;

	/**
	 * Prepared on the first readAndHasNextPage call and kept across pages; closed and cleared once
	 * the last page is read.
	 */
	private PreparedStatement stat;

	/**
	 * 
	 * @param connection
	 *            数据库连接
	 * @param pageSize
	 *            分页大小
	 * @param processor
	 *            读到每条数据后的扩展处理器
	 */
	public DbDataReader(Connection connection, int pageSize,
			DataProcessor processor) {
		this.connection = connection;
		this.pageSize = pageSize;
		this.processor = processor;
	}

	/**
	 * 通过sql创建读操作的sql执行对象,子类可通过覆盖改方法处理sql创建时的错误
	 * 
	 * @return sql执行对象，没有sql时返回null
	 * @throws SQLException
	 */
	protected PreparedStatement createStatement() throws SQLException {
		String sql = getSql();
		if(sql == null){
			logger.info("No sql found in this DbDataReader,will skip it");
			return null;
		}
		logger.debug("The sql to read data is:"+sql);
		return this.connection.prepareStatement(sql);
	}

	/**
	 * 获得此reader读取数据的sql
	 * 
	 * @return
	 */
	protected abstract String getSql();

	/**
	 * 读取结果集中的一行(单条数据)，默认交由<code>DataProcessor</code>处理
	 * 
	 * @param rs
	 *            当前结果集的指针对象，不要执行它的next()方法
	 * @throws SQLException
	 * @throws InterruptedException 
	 */
	void readResult(ResultSet rs) throws SQLException, InterruptedException {
		processor.processData(rs);
	}

	/**
	 * 加载一页数据集
	 * 
	 * @param stat
	 *            已经预编译且未执行的sql对象
	 * @return 一页数据
	 * @throws SQLException
	 */
	abstract ResultSet loadResult(PreparedStatement stat) throws SQLException;

	/**
	 * 根据一页结果的个数判断有没有更多结果没取出，结果个数等于分页大小时认为还有下一页
	 * 
	 * @param lastResultCount
	 *            数据集的个数
	 * @return 是否还有数据
	 */
	boolean hasMorePage(int lastResultCount) {
		// With pageSize 100, a page of 100 rows means another page is tried, while 99 or 0 rows
		// ends the read; when the total is an exact multiple, one final empty page is loaded.
		return lastResultCount == pageSize;
	}

	/**
	 * 读取一页数据并逐条交给处理器处理
	 * 
	 * @return 是否还有下一页
	 * @throws SQLException
	 * @throws InterruptedException 
	 */
	public boolean readAndHasNextPage() throws SQLException, InterruptedException {
		try{
			if (stat == null) {
				stat = createStatement();
			}
			// 没有sql时为null
			if (stat == null) {
				// Without SQL there is nothing to read, so no further page is reported.
				return false;
			}
			ResultSet rs = loadResult(stat);
			while (rs.next()) {
				// 统计当前页数据数来作为是否有下一页依据
				lastPageCount++;
				readResult(rs);
			}
			DBTools.closeResultSet(rs);
			if (hasMorePage(lastPageCount)) {
				return true;
			} else {
				// On the last page the statement is closed and cleared, so a later call would
				// prepare it again.
				DBTools.closeStatement(stat);
				stat = null;
				return false;
			}
		}catch(SQLException e){
			// handleError rethrows by default; an override that returns normally makes this method
			// fall through to return false.
			handleError(e);
		}catch (InterruptedException e) {
			handleError(e);
		}
		finally {
			// 清空上次读取过的数据个数计数
			lastPageCount = 0;
		}
		return false;
	}

	/**
	 * 读取操作发生异常时的处理，默认抛出异常，子类可根据需要覆盖此方法做跳过或重试等错误恢复
	 * 
	 * @param e
	 *            当前异常对象
	 * @throws E
	 *             所需抛出的异常类型
	 */
	protected <E extends Exception> void handleError(E e) throws E {
		throw e;
	}
	
	/**
	 * 得到当前读取状态信息，便于状态跟踪和异常追踪
	 * @return 当前状态信息
	 */
	protected String reportCurrentInfo(){
		// lastPageCount is zeroed after every page, so outside a read this reports 0.
		return "Reader Type[" + this.getClass().getName()+"],pageSize[" + pageSize+ "],the last page read rows count["+lastPageCount+"]";
	}

	/**
	 * 关闭所有执行资源
	 */
	public void close() {
		DBTools.closeStatement(stat);
	}
}
