/*
 * Keeps a lock per index id and key as a row in a MySQL table, so that separate processes can take
 * turns, and also records index completion times in a history table. lockIndex polls getLockInfo
 * and creates the row with initLock when it is missing. It then tries lock, a conditional update
 * that only succeeds while the row reads unlocked, and on success adds the new taskId to
 * runningMap. While reading, getLockInfo releases two kinds of stale lock: rows held under this
 * selfKey whose taskId runningMap does not list, and rows held by another selfKey for at least
 * MAX_LOCK_TIME. Every database call uses one connection per thread from connectionLocal, which is
 * closed on failure, timeout or unlockIndex.
 */
package cn.melneria.search.common.freqindex;

import cn.melneria.search.common.IndexException;
import cn.melneria.search.common.UpdateException;
import cn.melneria.search.common.data.DBTools;
import cn.melneria.search.common.freqindex.indexlock.IndexLock;
import cn.melneria.search.common.util.PropertiesMap;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 基于Jdbc数据库实现.
 * <p/>
 * 锁定的过程为:<br>
 * 1.启动时进行，用while(true)不断请求数据读取索引信息<br>
 * 2.通过索引和key读取数据库，如果存在且为0，则请求更新为1，并附加taskId.<br>
 * 3.如果更新成功，将获取锁定起始的时候(应该有必要，数据库可能随时挂掉)<br>
 * 4.每次读取时都获得存在且为1的情况，判断taskId是否在其中，如果不是将其即修改为0.<br>
 * 5.根据获取锁定的起始时间和当前比较，如果超过最大锁定时间应该去去掉锁定.<br>
 * 
 */
public class JdbcIndexLockAndRecorder implements IndexLock, IndexHistoryRecorder{
	
	/**
	 * The same '1' and '0' strings also serve as the history table's available flag, where '1'
	 * means usable and '0' means cleared.
	 */
	private static final String LOCKED = "1";

	private static final String NOT_LOCKED = "0";
	
	/**
	 * 定时检查锁的间隔 
	 */
	private static final int LOCK_CHECK_DEALY = 60000;
	
	/**
	 * 获取锁以后超过这个地方
	 * 7个小时的时间还没完，可以心里就不那么有底了.....
	 */
	private static final int MAX_LOCK_TIME = 60 * 60 * 1000 * 7;
	
	/**
	 * Worked out once when the class loads, and used as the default selfKey.
	 */
	private static final String SELF_IP = getLocalAddress();
	
	private static final String LOCK_TABLE_NAME = "sou_index_task_lock";

	private static final String GET_LOCK_SQL = "SELECT * FROM " + LOCK_TABLE_NAME + " WHERE index_id = ? and index_key = ?";
	
	/**
	 * A new row starts unlocked, with no task_id or run_at.
	 */
	private static final String INSERT_LOCK_SQL = "INSERT INTO " +LOCK_TABLE_NAME+" (index_id,index_key,locked) VALUES (?,?,'"+NOT_LOCKED+"')"; 
	
	/**
	 * Ignores run_at but matches task_id, so a lock taken again in between is kept. Used only for
	 * locks that are past MAX_LOCK_TIME.
	 */
	private static final String UNLOCK_SQL_FORCE = "UPDATE " + LOCK_TABLE_NAME + " SET locked = '" + NOT_LOCKED + "' , run_at = null , task_id = null WHERE index_id = ? AND index_key = ? AND locked = '" + LOCKED +"' AND task_id = ?";

	/**
	 * Matching both task_id and run_at means a normal release only clears the exact holding that
	 * was read.
	 */
	private static final String UNLOCK_SQL = "UPDATE " +LOCK_TABLE_NAME+" SET locked = '"+NOT_LOCKED+"' , run_at = null , task_id = null WHERE index_id = ? AND index_key = ? AND locked = '" + LOCKED +"' AND task_id = ? AND run_at = ?"; 

	/**
	 * The condition locked = '0' makes this update the claim itself. An update count of 0 means
	 * the row was already held or another caller claimed it first.
	 */
	private static final String LOCK_SQL = "UPDATE " +LOCK_TABLE_NAME+" SET locked = '"+LOCKED+"' , run_at = ? ,task_id = ? ,last_lock_time = now() WHERE index_id = ? AND index_key = ? AND locked = '"+NOT_LOCKED+"'"; 

	/**
	 * Each thread keeps its own connection until closeConnection runs. Autocommit is on, so each
	 * statement commits on its own.
	 */
	private static ThreadLocal<Connection> connectionLocal = new ThreadLocal<Connection>();
	
	private String jdbcStr;
	
	private String dbUser;
	
	private String dbPwd;
	
	/**
	 * Written to run_at when locking, and compared with run_at in getLockInfo and unlockIndex.
	 */
	private String selfKey=SELF_IP;
	
	/**
	 * Maps index_key, not index_id, to the taskIds this instance holds. The same key under two
	 * index ids therefore shares one set.
	 */
	private Map<String,Set<String>> runningMap=new ConcurrentHashMap<String,Set<String>>();
	
	public JdbcIndexLockAndRecorder(String dbIp,int dbPort,String dbName,String userName,String pwd) {
		this("jdbc:mysql://" + dbIp + ":" + dbPort + "/" + dbName + "?usingUnicode=true&characterEncoding=gbk&autoReconnect=true&failOverReadOnly=false",userName,pwd);
	}
	
	public JdbcIndexLockAndRecorder(String jdbcConnStr,String userName,String pwd) {
		this.jdbcStr=jdbcConnStr;
		this.dbUser=userName;
		this.dbPwd=pwd;
	}

	/**
	 * A null selfKey keeps the local IP default.
	 */
	public JdbcIndexLockAndRecorder(String dbIp,int dbPort,String dbName,String userName,String pwd,String selfKey) {
		this(dbIp,dbPort,dbName,userName,pwd);
		if(selfKey!=null)
			this.selfKey=selfKey;
	}
	
	/**
	 * Returns true as soon as lock succeeds. The timeout is checked only after a failed attempt,
	 * so a timeout of 0 still makes one attempt. On success the thread's connection stays open; on
	 * timeout, interrupt or SQLException it is closed, and an SQLException is rethrown as a
	 * RuntimeException.
	 */
	public boolean lockIndex(String index, String key, long timeout) throws InterruptedException {
		long start=System.currentTimeMillis();
		LockInfo lockInfo = null;
		try {
			while (true) {
				lockInfo = getLockInfo(index, key);
				if(lockInfo == null){
					//使用同步锁处理锁记录的初始化
					synchronized (this) {
						// The recheck under this monitor stops two threads of this instance from
						// both inserting the row. It does nothing for other processes.
						if ((lockInfo = getLockInfo(index, key)) == null) {
							lockInfo = initLock(index, key);
						}
					}
				}
				if(lock(lockInfo)){
					return true;
				}
				if((System.currentTimeMillis()-start)>=timeout){
					closeConnection();
					return false;
				}
				try {
					Thread.sleep(LOCK_CHECK_DEALY);
				} catch (InterruptedException ie) {
					closeConnection();
					throw ie;
				}
			}
		} catch (SQLException e) {
			closeConnection();
			throw new RuntimeException("DB access error",e);
		}
	}

	/**
	 * Removing the connection before closing it makes the next getConn open a fresh one.
	 */
	private void closeConnection() {
		Connection conn= connectionLocal.get();
		if(conn!=null){
			connectionLocal.remove();
			DBTools.closeConnection(conn);
		}
	}
	private Connection getConn(){
		Connection conn = connectionLocal.get();
		if(conn == null){
			try {
				Class.forName("com.mysql.jdbc.Driver");
			} catch (ClassNotFoundException e) {
				throw new RuntimeException("No jdbc driver found for mysql",e);
			}
			try {
				conn=DriverManager.getConnection(jdbcStr, dbUser, dbPwd);
				conn.setAutoCommit(true);
			} catch (SQLException e) {
				throw new RuntimeException("Get mysql connection error", e);
			}
			connectionLocal.set(conn);
		}
		return conn;
	}

	/**
	 * Does nothing if there is no row or the row is already unlocked. It throws if run_at names
	 * another holder. It releases whatever task_id the row holds under this selfKey, and it always
	 * closes the thread's connection.
	 */
	public void unlockIndex(String index, String key) {
		try{
			LockInfo info = getLockInfo(index, key);
			if(info!=null){
				if(NOT_LOCKED.equals(info.getIsLocked())){
					return;
				}
				if(!selfKey.equals(info.getRunAt())){
					throw new RuntimeException("Lock is locked by ["+info.getRunAt()+"] not ["+selfKey+"]");
				}
				// A false result, meaning the row changed between the read and the update, is
				// ignored here.
				unlock(info,false);
			}
		}catch (SQLException e) {
			throw new RuntimeException("DB access error",e);
		}finally{
			closeConnection();
		}
	}
	
	/**
	 * 初始化锁信息
	 * @param indexId
	 * @param indexKey
	 * @throws SQLException
	 */
	private LockInfo initLock(String indexId,String indexKey) throws SQLException{
		PreparedStatement ps = null;
		try{
			ps = getConn().prepareStatement(INSERT_LOCK_SQL);
			ps.setString(1, indexId);
			ps.setString(2, indexKey);
			ps.executeUpdate();
			// The returned row has no lastLockTime, task id or run_at.
			LockInfo info = new LockInfo();
			info.setIndexId(indexId);
			info.setIndexKey(indexKey);
			info.setIsLocked(NOT_LOCKED);
			return info;
		}finally{
			DBTools.closeStatement(ps);
		}
	}
	
	/**
	 * 获得某个索引的当前的锁信息
	 * @param indexId
	 * @param indexKey
	 * @return
	 * @throws SQLException
	 */
	private LockInfo getLockInfo(String indexId,String indexKey) throws SQLException{
		PreparedStatement ps = null;
		ResultSet rs=null;
		try{
			ps = getConn().prepareStatement(GET_LOCK_SQL);
			ps.setString(1, indexId);
			ps.setString(2, indexKey);
			rs = ps.executeQuery();
			// Only the first matching row is used, because each path returns on the first pass.
			while(rs.next()){
				LockInfo row=new LockInfo();
				row.setIndexId(rs.getString("index_id"));
				row.setIndexKey(rs.getString("index_key"));
				row.setIsLocked(rs.getString("locked"));
				row.setLastLockTime(rs.getTimestamp("last_lock_time"));
				row.setTaskId(rs.getString("task_id"));
				row.setRunAt(rs.getString("run_at"));
				// Uses the same monitor as lock(), so no thread of this instance sees a freshly
				// claimed row before its taskId is in the task set.
				synchronized (this) {
					if(LOCKED.equals(row.getIsLocked())){
						if(selfKey.equals(row.getRunAt())&&(!getTaskSet(indexKey).contains(row.getTaskId()))){
							// If the release fails because the row changed in between, the row is
							// read again by recursion.
							if(!unlock(row,false)){
								return getLockInfo(indexId,indexKey);
							}
							row.setIsLocked(NOT_LOCKED);
							row.setTaskId(null);
							row.setRunAt(null);
						}else if((!selfKey.equals(row.getRunAt()))&&(System.currentTimeMillis()-row.getLastLockTime().getTime())>=MAX_LOCK_TIME){
							//超过最大锁时间，进行解锁。
							unlock(row,true);
						}
					}
				}
				return row;
			}
			return null;
		}finally{
			DBTools.closeResultSet(rs);
			DBTools.closeStatement(ps);
		}
	}
	
	/**
	 * 获取当前正常运行的task集合
	 * @param indexKey
	 * @return
	 */
	private Set<String> getTaskSet(String indexKey){
		// Creates the set lazily, rechecking under the runningMap monitor so that one key never
		// gets two sets.
		Set<String> set=runningMap.get(indexKey);
		if(set==null){
			synchronized (runningMap) {
				if((set=runningMap.get(indexKey))==null){
					set=Collections.synchronizedSet(new HashSet<String>());
					runningMap.put(indexKey, set);
				}
			}
		}
		return set;
	}
	
	/**
	 * 解锁
	 * @param info
	 * @throws SQLException
	 */
	private boolean unlock(final LockInfo info,boolean force) throws SQLException{
		PreparedStatement ps = null;
		try{
			// The force statement has only three parameters, so run_at is bound only for the
			// normal release.
			ps = getConn().prepareStatement(force?UNLOCK_SQL_FORCE:UNLOCK_SQL);
			ps.setString(1, info.getIndexId());
			ps.setString(2, info.getIndexKey());
			ps.setString(3, info.getTaskId());
			if(!force){
				ps.setString(4, info.getRunAt());
			}
			if(ps.executeUpdate()>0){
				//清除线程中的taskId
				Set<String> set = getTaskSet(info.getIndexKey());
				synchronized (set) {
					set.remove(info.getTaskId());
				}
				info.setIsLocked(NOT_LOCKED);
				info.setTaskId(null);
				return true;
			}else{
				return false;
			}
		}finally{
			DBTools.closeStatement(ps);
		}
	}
	
	/**
	 * 加锁
	 * Synchronized like the check in getLockInfo, so another thread never reads the new holding
	 * before its taskId is in the task set.
	 * @param info
	 * @return
	 * @throws SQLException
	 */
	private synchronized boolean lock(LockInfo info) throws SQLException{
		// A fresh UUID for each attempt identifies this holding in task_id.
		String taskId=UUID.randomUUID().toString();
		PreparedStatement ps = null;
		PreparedStatement stat = null;
		ResultSet rs = null;
		try{
			ps = getConn().prepareStatement(LOCK_SQL);
			ps.setString(1, selfKey);
			ps.setString(2, taskId);
			ps.setString(3, info.getIndexId());
			ps.setString(4, info.getIndexKey());
			if(ps.executeUpdate()>0){
				info.setIsLocked(LOCKED);
				info.setTaskId(taskId);
				info.setRunAt(selfKey);
				// Reads back the last_lock_time the database set with now(). getLockInfo measures
				// expiry against that value.
				stat = getConn().prepareStatement("SELECT last_lock_time FROM "+LOCK_TABLE_NAME+" WHERE task_id = ? AND run_at = ?");
				stat.setString(1, taskId);
				stat.setString(2, selfKey);
				rs=stat.executeQuery();
				if(rs.next()){
					info.setLastLockTime(rs.getTimestamp(1));
				}
				//添加当前线程上保持锁的taskID
				synchronized (getTaskSet(info.getIndexKey())) {
					getTaskSet(info.getIndexKey()).add(taskId);
				}
				return true;
			}else{
				return false;
			}
		}finally{
			DBTools.closeStatement(ps);
			DBTools.closeResultSet(rs);
			DBTools.closeStatement(stat);
		}
	}
	
	/**
	 * 锁信息类
	 */
	private class LockInfo{
		
		private String taskId;
		
		private String indexId;
		
		private String indexKey;
		
		private Date lastLockTime;
		
		private String isLocked;
		
		private String runAt;
		
		public String getTaskId() {
			return taskId;
		}

		public void setTaskId(String taskId) {
			this.taskId = taskId;
		}

		public String getIndexId() {
			return indexId;
		}

		public void setIndexId(String indexId) {
			this.indexId = indexId;
		}

		public String getIndexKey() {
			return indexKey;
		}

		public void setIndexKey(String indexKey) {
			this.indexKey = indexKey;
		}

		public Date getLastLockTime() {
			return lastLockTime;
		}

		public void setLastLockTime(Date lastLockTime) {
			this.lastLockTime = lastLockTime;
		}

		public String getIsLocked() {
			return isLocked;
		}

		public void setIsLocked(String isLocked) {
			this.isLocked = isLocked;
		}

		public String getRunAt() {
			return runAt;
		}

		public void setRunAt(String runAt) {
			this.runAt = runAt;
		}
	}
	
	
	/**
	 * 获取当前机器的内网ip.    
	 */
	public static String getLocalAddress() {
		Enumeration<NetworkInterface> netInterfaces = null;
		try {
			netInterfaces = NetworkInterface.getNetworkInterfaces();
			while (netInterfaces.hasMoreElements()) {
				NetworkInterface ni = netInterfaces.nextElement();
				Enumeration<InetAddress> ips = ni.getInetAddresses();
				while (ips.hasMoreElements()) {
					String ip = ips.nextElement().getHostAddress();
					if (ip.startsWith("192.") || ip.startsWith("10.") || ip.startsWith("172.")) 
						return ip;
				}
			}
		} catch (Exception e) {
		}
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			return "127.0.0.1";
		}
	}

	
	private static final String HISTORY_TABLE_NAME="sou_index_task_history";
	
	/**
	 * Marks only the newest history row for the index and key as unavailable. The extra derived
	 * table t lets MySQL select from the same table it is updating.
	 */
	private static final String CLEAR_HISTORY_SQL="UPDATE "+HISTORY_TABLE_NAME+" SET available = '"+NOT_LOCKED+"' WHERE h_id IN (SELECT t.h_id FROM (SELECT h_id FROM "+HISTORY_TABLE_NAME+" WHERE index_id=? AND index_key = ? ORDER BY last_end_time DESC limit 1)AS t)";
	
	/**
	 * Each call inserts a new row marked available.
	 */
	private static final String RECORD_SQL="INSERT INTO " +HISTORY_TABLE_NAME+" (index_id,index_key,available,last_end_time) VALUES(?,?,'"+LOCKED+"',?)";
	
	/**
	 * 读取最后修改时间
	 */
	private static final String GET_HISTORY_SQL="SELECT last_end_time,available FROM "+HISTORY_TABLE_NAME+" WHERE index_id =? AND index_key = ? ORDER BY last_end_time DESC limit 1";
	
	/**
	 * 记录索引完成时间.
	 */
	public void record(String index, String keyName, Date date,
			PropertiesMap properties) throws IndexException {
		// The date must not be null. On success the thread's connection stays open.
		PreparedStatement ps = null;
		try{
			ps = getConn().prepareStatement(RECORD_SQL);
			ps.setString(1, index);
			ps.setString(2,keyName);
			ps.setTimestamp(3, new Timestamp(date.getTime()));
			ps.executeUpdate();
		}catch (SQLException e) {
			closeConnection();
			throw new UpdateException(e,"SQL_ERROR");
		}finally{
			DBTools.closeStatement(ps);
		}
	}
	
	/**
	 * 获取最后修改时间
	 */
	public Date getLastIndexTime(String index, String keyName)
			throws IndexException {
		// Returns null when there is no row or when the newest row is cleared. An older available
		// row is not used, so after clearRecord the result is null until the next record.
		PreparedStatement ps = null;
		ResultSet rs=null;
		try{
			ps = getConn().prepareStatement(GET_HISTORY_SQL);
			ps.setString(1,index);
			ps.setString(2,keyName);
			rs=ps.executeQuery();
			if(rs.next()){
				if(LOCKED.equals(rs.getString("available"))){//可用
					return rs.getTimestamp("last_end_time");
				}
			}
		}catch (SQLException e) {
			closeConnection();
			throw new UpdateException(e,"INNER_SQL_ERROR");
		}finally{
			DBTools.closeResultSet(rs);
			DBTools.closeStatement(ps);
		}
		return null;
	}
	
	/**
	 * 清楚最后的修改时间记录
	 */
	public void clearRecord(String index, String keyName) {
		PreparedStatement ps = null;
		try{
			ps = getConn().prepareStatement(CLEAR_HISTORY_SQL);
			ps.setString(1,index);
			ps.setString(2,keyName);
			ps.executeUpdate();
		}catch (SQLException e) {
			closeConnection();
			throw new UpdateException(e,"SQL_ERROR");
		}finally{
			DBTools.closeStatement(ps);
		}
	}

}
