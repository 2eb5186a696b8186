/*
 * Reads add records and delete keys from a database page by page for the IndexDataSource contract,
 * leaving the SQL, page loading and row mapping to subclasses. open() gets the connection and
 * prepares both statements, then each hasNext call fills an in-memory page through
 * loadXxxResultSet and extractXxx, and each next call hands out entries from that page by cursor.
 * The add and delete streams keep separate buffers, cursors and end flags but share the connection
 * and page size. Every public read first checks that open() succeeded and that the thread has not
 * been interrupted.
 */
package cn.melneria.search.common;

import cn.melneria.search.common.data.DBTools;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 *<note>已过期</note>,请优先使用 DbDataReader为读取方式构建 IndexDataSource
 */
@Deprecated
public abstract class DBBaseDataSource implements IndexDataSource{

	private static Logger logger = Logger.getLogger(DBBaseDataSource.class);
	
	/**
	 * Current page of accepted add rows; appendPoint indexes the next one to hand out, and every
	 * page load clears the list first.
	 */
	private List<Map<String, Object>> tempAddList = new ArrayList<Map<String, Object>>();
	
	private List<String> tempDeleteKeys = new ArrayList<String>();
	
	private Connection connection;

	// 读一批新增数据的sql执行对象
	private PreparedStatement appendStat;
	
	// 读一批删除标识的sql执行对象
	private PreparedStatement deleteStat;
	
	/**
	 * Set only at the end of an open() that did not throw; assertOpen rejects every read while it
	 * is false.
	 */
	private boolean isOpen;
	
	protected Date from;
	
	protected Date to;
	
	/**
	 * Handed to loadAppendResultSet and loadDeleteResultSet, which decide how it limits a page.
	 */
	private int pageSize;
	
	/**
	 * 是否已经读了第一页
	 */
	private boolean appendInited;
	
	private boolean deleteInited;
	
	/**
	 * Set when a page load reports no more results or no add statement exists; after that an
	 * emptied page means the stream is finished.
	 */
	private boolean appendEnd;
	
	private boolean deleteEnd;
	
	private int appendPoint;
	
	private int deletePoint;

	public DBBaseDataSource(Date from, Date to,int pageSize) {
		this.from = from;
		this.to = to;
		this.pageSize = pageSize;
	}

	public boolean hasNextAddData() throws IndexException, InterruptedException {
		assertOpen();
		try{
			// 第一次取调用数据直接准备第一页
			if(!appendInited){
				readAppendFromDB();
				appendInited = true;
			}
			// A row is available only while the cursor is inside the current page; with 3 buffered
			// rows and appendPoint 3 the page is used up and the else branch decides whether to
			// load another.
			if(tempAddList.size() != 0 && appendPoint < tempAddList.size()){
				return true;
			}else{
				// The recursive call covers a page whose rows were all rejected by
				// extractAppendData: the buffer stays empty but the stream has not ended, so pages
				// keep loading until a row is kept or hasMoreAppendReulst reports the end.
				if(appendEnd){
					return false;
				}
				// 已经取的完缓存就再取一页，如果取出东西来的话说明没遍历完，如果取出0行说明真结束了
				readAppendFromDB();
				// 重新判断是否遍历结束
				return hasNextAddData();
			}
		}catch(SQLException e){
			// SQL failures reach callers only as IndexException.
			throw new IndexException("error while read data",e);
		}
	}
	
	/**
	 * 从数据库读一页新的数据，把准备好的sql填上参数执行，并从结果集取数据
	 * @throws SQLException
	 * @throws InterruptedException
	 */
	private void readAppendFromDB() throws SQLException, InterruptedException {
		// Cursor and buffer are reset before anything else, so even with no statement the old page
		// can't be served again.
		appendPoint = 0;
		tempAddList.clear();
		// 未配置sql则说明没有新增过程
		if(appendStat == null){
			// With no add statement the stream ends at once and hasNextAddData returns false.
			this.appendEnd = true;
			return;
		}
		ResultSet rs = loadAppendResultSet(appendStat, pageSize);
		try {
			int count = 0;
			// A new map is made only after one is stored, so each accepted row keeps its own map.
			Map<String, Object> map = new HashMap<String, Object>();
			while(rs.next()){
				// The count includes rejected rows, since paging is judged by the rows the query
				// returned, not by those kept.
				count++;
				if(extractAppendData(rs, map)){
					tempAddList.add(map);
					map = new HashMap<String, Object>();
				}
			}
			// 没数据或数据集以到末尾，则遍历新数据结束
			if(!hasMoreAppendReulst(count)){
				appendEnd = true;
			}
		} finally {
			// The result set is closed even when extraction throws; the statement stays open for
			// the next page.
			DBTools.closeResultSet(rs);
		}
	}
	
	/**
	 * 加载一页数据集
	 * @param stat 已经预编译且未执行的sql对象
	 * @param pageSize 分页大小
	 * @return 一页数据
	 * @throws SQLException
	 */
	protected abstract ResultSet loadAppendResultSet(PreparedStatement stat, int pageSize) throws SQLException;
	
	/**
	 * 根据一页结果的个数判断总共有没有更多结果没取出，通过将page大小的匹配的结果数设为总数小于结果数来判断
	 * @param count 数据集的个数
	 * @return 是否还有数据
	 * @throws SQLException
	 */
	protected abstract boolean hasMoreAppendReulst(int count) throws SQLException;
	
	/**
	 * 加载一页数据集
	 * @param stat 已经预编译且未执行的sql对象
	 * @param pageSize 分页大小
	 * @return 一页数据
	 * @throws SQLException
	 */
	protected abstract ResultSet loadDeleteResultSet(PreparedStatement stat, int pageSize) throws SQLException;
	
	/**
	 * 根据一页结果的个数判断总共有没有更多结果没取出，通过将page大小的匹配的结果数设为总数小于结果数来判断
	 * @param count 数据集的个数
	 * @return 是否还有数据
	 * @throws SQLException
	 */
	protected abstract boolean hasMoreDeleteReulst(int count) throws SQLException;
	
	/**
	 * Loads nothing itself: callers must call hasNextAddData first, and once the page is used up
	 * this returns null instead of throwing.
	 */
	public Map<String, Object> nextAddData() throws InterruptedException {
		assertOpen();
		if(tempAddList.size() != 0 && appendPoint < tempAddList.size()){
			return tempAddList.get(appendPoint++);
		}else{
			return null;
		}
	}
	
	/**
	 * Same paging scheme as hasNextAddData, with the delete buffer, cursor and end flag.
	 */
	public boolean hasNextDeleteKey() throws IndexException, InterruptedException{
		assertOpen();
		try{
			// 第一次取调用数据直接准备第一页
			if(!deleteInited){
				readDeleteKeyFromDB();
				deleteInited = true;
			}
			if(tempDeleteKeys.size() != 0 && deletePoint < tempDeleteKeys.size()){
				return true;
			}else{
				if(deleteEnd){
					return false;
				}else{
					// 已经取的完缓存就再取一页，如果取出东西来的话说明没遍历完，如果取出0行说明真结束了
					readDeleteKeyFromDB();
					// 重新判断是否遍历结束
					return hasNextDeleteKey();
				}
			}
		}catch(SQLException e){
			throw new IndexException("error while read data",e);
		}
	}

	/**
	 * 从数据库读一页新的删除key，把准备好的sql填上参数执行，并从结果集取数据
	 * @throws SQLException
	 * @throws InterruptedException
	 */
	private void readDeleteKeyFromDB() throws SQLException, InterruptedException{
		tempDeleteKeys.clear();
		deletePoint = 0;
		if(deleteStat == null){
			this.deleteEnd = true;
			return;
		}
		ResultSet rs = loadDeleteResultSet(deleteStat, pageSize);
		try {
			int count = 0;
			while(rs.next()){
				count++;
				String key = null;
				// A null key marks the row invalid: it is still counted for paging but not
				// buffered.
				if((key = extractDeleteKey(rs)) != null){
					tempDeleteKeys.add(key);
				}
			}
			if(!hasMoreDeleteReulst(count)){
				deleteEnd = true;
			}
		} finally {
			DBTools.closeResultSet(rs);
		}
	}
	
	public String nextDeleteKey() throws InterruptedException {
		assertOpen();
		if(tempDeleteKeys.size() != 0 && deletePoint < tempDeleteKeys.size()){
			return tempDeleteKeys.get(deletePoint++);
		}else{
			return null;
		}
	}

	/**
	 * Clears cursors and flags so the next hasNext call loads a first page again from each
	 * statement; that load also empties the old buffers. What that page holds depends on the
	 * subclass's loadXxxResultSet.
	 */
	public void reset() {
		this.appendEnd = false;
		this.appendInited = false;
		this.appendPoint = 0;
		this.deleteEnd = false;
		this.deleteInited = false;
		this.deletePoint = 0;
	}

	/**
	 * The connection must exist before the statements are prepared, and init() runs with both
	 * ready. Any exception, including a null connection, is logged and not thrown, leaving isOpen
	 * false so the first read fails with IllegalStateException.
	 */
	public final void open() {
		try {
			this.connection = createConnection();
			if(this.connection == null){
				throw new IllegalStateException("DB connection is null after invoke getConnection()");
			}
			appendStat = getAppendStatement(this.connection);
			deleteStat = getDeleteStatement(this.connection);
			init();
			this.isOpen = true;
		} catch (Exception e) {
			logger.error("open datasource error", e);
		}
	}
	/**
	 * finish() runs first so subclasses can still use the connection; statements and connection
	 * are closed even if it throws.
	 */
	public final void close() {
		try {
			finish();
		} catch (Exception e) {
			logger.error("finish datasource error", e);
		}finally{
			DBTools.closeStatement(appendStat);
			DBTools.closeStatement(deleteStat);
			DBTools.closeConnection(connection);
		}
		this.isOpen = false;
	}
	
	/**
	 * open()后调用
	 */
	protected void init() throws Exception {
	}
	
	protected void finish() {
	}
	
	/**
	 * 创建连接
	 * @return 数据库连接
	 * @throws IndexException
	 */
	protected abstract Connection createConnection() throws IndexException;
	
	/**
	 * 通过连接字串和驱动从jdbc获取连接
	 * @param connString jdbc链接字串
	 * @param dbDriverType 数据库驱动类型
	 * @return 连接
	 * @throws SQLException
	 */
	protected static final Connection getConnectionByConnString(String connString, Class<? extends Driver> dbDriverType, String dbUser, String dbPwd) throws SQLException {
		// Loading the driver class by name lets it register with DriverManager; on failure the
		// error is logged and null is returned, which open() treats as a missing connection.
		try {
			Class.forName(dbDriverType.getName());
		} catch (Exception e) {
			logger.error("", e);
			return null;
		}
		return DriverManager.getConnection(connString, dbUser, dbPwd);
	}
	
	/**
	 * A closed or never-opened source gives IllegalStateException, and a pending interrupt becomes
	 * InterruptedException; isInterrupted leaves the flag set.
	 */
	private void assertOpen() throws InterruptedException{
		if(!this.isOpen){
			throw new IllegalStateException("current db datasource has be closed");
		}
		if(Thread.currentThread().isInterrupted()){
			throw new InterruptedException("operation has be interrupted");
		}
	}
	
	/**
	 * 根据已经打开的connection返回新增数据用的sql执行对象,如果返回null则不作新增数据的提取
	 * 为了性能考虑最好使用分页查询的sql对象
	 * @param conn
	 * @return
	 * @throws SQLException
	 */
	protected abstract PreparedStatement getAppendStatement(Connection conn) throws SQLException;
	
	/**
	 * 将当前数据集行的数据取出来放到map中
	 * @param rs 当前使用的结果集
	 * @param map 结果集中数据应该存入哪个map中
	 * @return 当前行是否为有效行，用于过滤一些不该索引的数据
	 * @throws SQLException 
	 * @throws InterruptedException 
	 */
	protected abstract boolean extractAppendData(ResultSet rs, Map<String, Object> map)throws SQLException, InterruptedException;

	/**
	 * 根据已经打开的connection返回删除key用的sql执行对象,如果返回null则不作删除数据的提取
	 * 为了性能考虑最好使用分页查询的sql执行对象
	 * @param conn
	 * @return
	 * @throws SQLException 
	 */
	protected abstract PreparedStatement getDeleteStatement(Connection conn) throws SQLException;

	/**
	 * 将当前结果集行的数据取出返回
	 * @param rs 正在使用的结果集
	 * @return 删除的key，如果返回null则相当于改行无效
	 * @throws SQLException
	 * @throws InterruptedException 
	 */
	protected abstract String extractDeleteKey(ResultSet rs) throws SQLException, InterruptedException;

	/**
	 * @return the connection
	 */
	protected final Connection getCurrentDBConn() throws InterruptedException {
		// Subclasses reach the connection through the same open and interrupt check as the read
		// methods.
		assertOpen();
		return connection;
	}

	protected int getPageSize() {
		return pageSize;
	}
}
