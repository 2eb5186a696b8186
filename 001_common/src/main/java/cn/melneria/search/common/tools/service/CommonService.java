/*
 * Shared JDBC base for the table services: each subclass sets tableName and supplies resultToMap,
 * and inherits lookups, listing, paging, counting, inserts, updates and deletes over one
 * Connection held in conn. isConnActived fetches that connection from ConnectionUtils on first
 * use, and every query or write method checks it first. Statements and result sets are closed per
 * call, but the connection stays open until CloseConnection. Write methods switch auto-commit off
 * and commit after each statement, and most failures are logged and reported as null, false or 0
 * rather than thrown.
 */
package cn.melneria.search.common.tools.service;

import cn.melneria.search.common.tools.conn.ConnectionUtils;
import cn.melneria.search.common.tools.domain.Pager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class CommonService {
	private static Logger logger = Logger.getLogger(CommonService.class);
	/**
	 * isConnActived fetches this lazily, and every call on the instance shares it; once a write
	 * turns auto-commit off, it stays off for later calls.
	 */
	protected Connection conn; 
	protected String tableName;
	/**
	 * delete matches the given ids against this column.
	 */
	protected String primaryKey = "ID";
	/**
	 * dateToStr falls back to this formatter when it is passed none.
	 */
	protected SimpleDateFormat defaultSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * 查单个对象
	 * @return
	 */
	public Map<String,Object> findOne(String sql,Object... params) {
		// A blank SQL string returns null; otherwise only the first row is mapped, and null means
		// no row, no connection, or an error that was logged.
		if(StringUtils.isBlank(sql)){
			return null;
		}
		if(isConnActived()){
			PreparedStatement sta = null;
			ResultSet res = null;
			try {
				sta = conn.prepareStatement(sql);
				addParam(sta,params);
				res = sta.executeQuery();
				if(res.next()){
					return resultToMap(res);
				}
			} catch (Exception e) {
				logger.error("find one info error",e);
			} finally{
				// Passing null for the connection keeps conn open for later calls.
				ConnectionUtils.close(res, sta,null);//关闭Connection交给上层
			}
		}
		
		return null;
	}
	
	/**
	 * 分页读取
	 * @param condition
	 * @param params
	 * @param pageNo
	 * @param pageSize
	 * @param sort
	 * @return
	 */
	public Pager page(String condition,List<Object> params,int pageNo,int pageSize,String sort){
		if(isConnActived()){
			PreparedStatement sta = null;
			ResultSet res = null;
			// pageNo and pageSize are stored as given; addParam replaces non-positive values only
			// in the bound LIMIT arguments.
			Pager pager = new Pager(pageNo,pageSize);
			try {
				// The count runs first with the same condition and params; when it is zero the
				// page query is skipped, and the pager holds the count but no result list.
				long count = count(condition, params);
				pager.setCount(count);
				if(count>0){
					String sql = genPageSql(condition,sort);
					sta = conn.prepareStatement(sql);
					// The condition placeholders are filled from params first, then the LIMIT
					// offset and size follow.
					addParam(sta,params,pageNo,pageSize);
					res = sta.executeQuery();
					List<Map<String,Object>> records = new ArrayList<Map<String,Object>>();
					while(res.next()){
						records.add(resultToMap(res));
					}
					pager.setResult(records);
				}
				return pager;
			} catch (Exception e) {
				logger.error("read page error",e);
			} finally{
				ConnectionUtils.close(res, sta,null);//关闭Connection交给上层
			}
		}
		// null means there was no connection, or counting or reading threw.
		return null;
	}
	
	/**
	 * 无分页列表读取
	 * @param condition
	 * @param sort
	 * @param params
	 * @return
	 */
	public List list(String condition,String sort,Object... params){
		if(isConnActived()){
			condition = (condition==null)?"":condition;
			sort = (sort==null)?"":sort;
			// condition is appended as raw SQL after "WHERE 1=1", so it must start with AND, as in
			// " AND ID IN (3,7)"; sort follows directly and must carry its own ORDER BY.
			String sql= "SELECT * FROM " + tableName +" WHERE 1=1 "+condition+sort;
			PreparedStatement sta = null;
			ResultSet res = null;
			try {
				sta = conn.prepareStatement(sql);
				addParam(sta, params);
				res = sta.executeQuery();
				List<Map<String,Object>> records = new ArrayList<Map<String,Object>>();
				while(res.next()){
					records.add(resultToMap(res));
				}
				return records;
			} catch (Exception e) {
				logger.error("read list error",e);
			} finally{
				ConnectionUtils.close(res, sta, null);//关闭Connectin交给上层
			}
		}
		return null;
	}
	
	/**
	 * 执行插入语句
	 * @param sql
	 * @param param
	 * @return
	 */
	public boolean add(String sql, List<Object> param) {
		if(StringUtils.isBlank(sql)){
			return false;
		}
		if(!isConnActived()){
			return false;
		}
		PreparedStatement ps = null;
		try {
			conn.setAutoCommit(false);
			ps = conn.prepareStatement(sql);
			addParam(ps, param);
			int result = ps.executeUpdate();
			conn.commit();
			// true only when at least one row was inserted; any exception is logged with the SQL
			// and gives false.
			return result >0;
		} catch (Exception e) {
			logger.error("insert object error - " + sql, e);
			return false;
		} finally{
			ConnectionUtils.closeStatement(ps);
		}
	}
	
	/**
	 * 执行插入语句
	 * @param sql
	 * @param param
	 * @return
	 */
	public boolean add(String sql, Object... param) {
		// Works like the List overload but takes the values directly; a call with one List
		// argument resolves to the List overload.
		if(StringUtils.isBlank(sql)){
			return false;
		}
		if(!isConnActived()){
			return false;
		}
		PreparedStatement ps = null;
		try {
			conn.setAutoCommit(false);
			ps = conn.prepareStatement(sql);
			addParam(ps, param);
			int result = ps.executeUpdate();
			conn.commit();
			return result >0;
		} catch (Exception e) {
			logger.error("insert object error - " + sql, e);
			return false;
		} finally{
			ConnectionUtils.closeStatement(ps);
		}
	}
	
	/**
	 * 通过id删除
	 * @param ids
	 * @return
	 */
	public boolean delete(String ids[]){
		// null or empty ids, no connection, or any failure all give false.
		if(ids!=null && ids.length>0){
			if(isConnActived()){
				Statement sta = null;
				try {
					conn.setAutoCommit(false);
					StringBuffer sql = new StringBuffer("DELETE FROM " + tableName +" WHERE "+primaryKey+" IN (");
					for(String param : ids){
						// Long.valueOf lets only numbers into the statement text; a
						// NumberFormatException is caught below and turns into false.
						sql.append(Long.valueOf(param)).append(",");
					}
					sql.deleteCharAt(sql.length()-1);
					sql.append(")");
					if(logger.isDebugEnabled()){
						logger.debug(sql.toString());
					}
					sta = conn.createStatement();
					sta.execute(sql.toString());
					conn.commit();
					// true once execute runs without error, even when no row matched.
					return true;
				} catch (Exception e) {
					logger.error("delete ids error",e);
				} finally{
					ConnectionUtils.closeStatement(sta);//关闭Connectin交给上层
				}
			}
		}
		return false;
	}
	
	/**
	 * 编辑相关
	 * @param sql
	 * @param params
	 * @return
	 */
	public int update(String sql,Object... params){
		// Returns the affected row count, or 0 for blank SQL, no connection or a logged failure,
		// so 0 alone does not tell these cases apart.
		if(StringUtils.isBlank(sql)){
			return 0;
		}
		if(isConnActived()){
			PreparedStatement sta  = null;
			try {
				if(logger.isDebugEnabled()){
					logger.debug(sql.toString());
				}
				conn.setAutoCommit(false);
				sta = conn.prepareStatement(sql);
				addParam(sta,params);
				int result = sta.executeUpdate();
				conn.commit();
				return result;
			} catch (Exception e) {
				logger.error("update ids error",e);
			} finally{
				ConnectionUtils.closeStatement(sta);//关闭Connectin交给上层
			}
		}
		return 0;
	}
	
	/**
	 * 获取总数
	 * @param condition 附加条件
	 * @param params 条件附带的参数
	 * @return
	 */
	public long count(String condition,List<Object> params){
		if(!isConnActived()){
			return 0;
		}
		String sql = null;
		if(!StringUtils.isBlank(condition)){
			// A condition such as " AND KEY_WORD = ?" yields SELECT count(1) FROM table WHERE 1=1
			// AND KEY_WORD = ?; a blank condition counts the whole table.
			sql = "SELECT count(1) FROM " + tableName +" WHERE 1=1 "+condition;
		} else{
			sql = "SELECT count(1) FROM " + tableName;
		}
		if(logger.isDebugEnabled()){
			logger.debug(sql);
		}
		PreparedStatement ps = null;
		ResultSet res = null;
		try {
			ps = conn.prepareStatement(sql);
			addParam(ps, params);
			res = ps.executeQuery();
			return ((res != null)  && (res.next()))?res.getLong(1):0;
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			ConnectionUtils.close(res, ps, null);
		}
		return 0;
	}
	
	/**
	 * 给语句添加参数(用于添加)
	 * @param sta
	 * @param params
	 * @throws Exception
	 */
	protected void addParam(PreparedStatement sta, List<Object> params) throws Exception {
		// JDBC parameter indexes start at 1; a null list throws NullPointerException, which the
		// calling method catches, so count returns 0 for null params.
		int i = 1;
		for(Object obj : params){
			// A java.sql.Timestamp keeps its time of day through setObject; any other date value is
			// bound as an SQL DATE here.
			if(obj instanceof Date && !(obj instanceof java.sql.Timestamp)){
				sta.setDate(i, new java.sql.Date(((Date)obj).getTime()));
			} else{
				sta.setObject(i, obj);
			}
			i++;
		}
	}
	
	/**
	 * 给语句添加参数(用于添加)
	 * @param sta
	 * @param params
	 * @throws Exception
	 */
	protected void addParam(PreparedStatement sta, Object... params) throws Exception {
		// Binds varargs values the same way; with no values, nothing is bound.
		int i = 1;
		for(Object obj : params){
			if(obj instanceof Date && !(obj instanceof java.sql.Timestamp)){
				sta.setDate(i, new java.sql.Date(((Date)obj).getTime()));
			} else{
				sta.setObject(i, obj);
			}
			i++;
		}
	}
	
	/**
	 * 给语句添加参数(用于读取列表)
	 * @param sta
	 * @param params
	 * @throws Exception
	 */
	protected void addParam(PreparedStatement sta,List<Object> params,int pageNo,int pageSize) throws Exception {
		int i = 1;
		if(params != null){
			for(Object obj : params){
				if(obj instanceof Date && !(obj instanceof java.sql.Timestamp)){
					sta.setDate(i, new java.sql.Date(((Date)obj).getTime()));
				} else{
					sta.setObject(i, obj);
				}
				i++;
			}
		}
		if(pageSize<=0){
			pageSize = 20;
		}
		if(pageNo<=0){
			pageNo = 1;
		}
		// Example: pageNo 3 and pageSize 10 bind offset 20 and size 10, while pageNo 0 and
		// pageSize 0 fall back to page 1 of 20, offset 0.
		sta.setInt(i, (pageNo-1)*pageSize);
		sta.setInt(i+1, pageSize);
	}
	
	/**
	 * 时间根据指定格式转字符串
	 * @param value
	 * @param sdf
	 * @return
	 */
	protected String dateToStr(Date value,SimpleDateFormat sdf){
		// A null date becomes an empty string rather than null.
		if(value != null){
			if(sdf != null){
				return sdf.format(value);
			}
			return defaultSdf.format(value);
		}
		return "";
	}
	
	/**
	 * 产生带分页的sql语句
	 * @param condition
	 * @param sort
	 * @return
	 */
	protected String genPageSql(String condition,String sort){
		if(StringUtils.isBlank(condition)){
			condition = "";
		}
		if(StringUtils.isBlank(sort)){
			sort = "";
		}
		// The two trailing placeholders are the LIMIT offset and count, which the paging addParam
		// binds after the condition values.
		String sql = "SELECT * FROM " + tableName +" WHERE 1=1 "+condition+sort+" LIMIT ?,?";
		
		if(logger.isDebugEnabled()){
			logger.debug(sql);
		}
		return sql;
	}
	
	/**
	 *  获取数据库连接
	 * @return
	 */
	protected boolean isConnActived(){
		// ConnectionUtils is asked only while conn is null, so later calls reuse the connection;
		// the result is false when none could be obtained.
		if(conn == null){
			conn = ConnectionUtils.getConn();
		}
		return conn != null;
	}
	
	/**
	 * 结果集转map
	 * @param res
	 * @return
	 * @throws SQLException
	 */
	protected abstract Map<String,Object> resultToMap(ResultSet res) throws SQLException;

	/**
	 * 关闭连接
	 */
	public void CloseConnection(){
		// No method in this class closes conn, so callers end their use of the service here.
		ConnectionUtils.closeConnection(conn);
	}
}
