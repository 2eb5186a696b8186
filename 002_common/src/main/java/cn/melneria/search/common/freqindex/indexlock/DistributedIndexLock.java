/*
 * Coordinates exclusive work on an (index id, index key) pair across processes by keeping one
 * MySQL row per pair whose locked column flips between "1" and "0". lockIndex reads or inserts the
 * row, then tries an update that matches only an unlocked row, and polls once a minute until the
 * timeout runs out; unlockIndex clears the row only when this node's selfKey is recorded as the
 * holder. Each thread keeps its own JDBC connection, which lockIndex closes when it fails and
 * unlockIndex closes every time. runningMap holds the task ids this instance has acquired, so
 * getLockInfo can release rows carrying this selfKey whose task id it does not know, and can
 * force-release rows held elsewhere for seven hours or more.
 */
package cn.melneria.search.common.freqindex.indexlock;

import cn.melneria.search.common.data.DBTools;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class DistributedIndexLock implements IndexLock {
	
	/**
	 * Stored as strings in the locked column, so every comparison uses equals against these
	 * constants.
	 */
	private static final String LOCKED = "1";
	private static final String NOT_LOCKED = "0";
	
	/**
	 * Delay between attempts: 1 * 60 * 1000 = 60,000 ms.
	 */
	private static final int LOCK_CHECK_DEALY = 1 * 60 * 1000;

	// 最大锁定时间为7个小时
	private static final int MAX_LOCK_TIME = 7 * 60 * 60 * 1000;

	/**
	 * Computed once when the class loads and used as the default selfKey.
	 */
	private static final String SELF_IP = getLocalAddress();

	private static final String LOCK_TABLE_NAME = "sou_index_task_lock";
	private static final String GET_LOCK_SQL = "SELECT * FROM " + LOCK_TABLE_NAME + " WHERE index_id = ? and index_key = ?";
	/**
	 * A new row always starts unlocked, with run_at and task_id left unset.
	 */
	private static final String INSERT_LOCK_SQL = "INSERT INTO " + LOCK_TABLE_NAME
			+ " (index_id,index_key,locked) VALUES (?,?,'" + NOT_LOCKED + "')";

	/**
	 * Forced release: still matches task_id, but not run_at.
	 */
	private static final String UNLOCK_SQL_FORCE = "UPDATE "
			+ LOCK_TABLE_NAME
			+ " SET locked = '" + NOT_LOCKED + "' , run_at = null , task_id = null WHERE index_id = ? AND index_key = ? AND locked = '"
			+ LOCKED + "' AND task_id = ?";

	private static final String UNLOCK_SQL = "UPDATE "
			+ LOCK_TABLE_NAME
			+ " SET locked = '" + NOT_LOCKED + "' , run_at = null , task_id = null WHERE index_id = ? AND index_key = ? AND locked = '"
			+ LOCKED + "' AND task_id = ? AND run_at = ?";

	/**
	 * Only matches an unlocked row, so one UPDATE decides the winner between competing nodes;
	 * last_lock_time comes from the database clock.
	 */
	private static final String LOCK_SQL = "UPDATE "
			+ LOCK_TABLE_NAME
			+ " SET locked = '" + LOCKED + "' , run_at = ? ,task_id = ? ,last_lock_time = now() WHERE index_id = ? AND index_key = ? AND locked = '" + NOT_LOCKED + "'";

	/**
	 * Static, so a thread holds at most one connection across all instances of this class.
	 */
	private static ThreadLocal<Connection> connectionLocal = new ThreadLocal<Connection>();

	private String jdbcStr;
	private String dbUser;
	private String dbPwd;
	/**
	 * Written into run_at to name this node as the holder; any task running under the same key
	 * counts as self.
	 */
	private String selfKey = SELF_IP;
	/**
	 * Maps an index key to the task ids this instance acquired and has not yet released; keyed by
	 * index key only, not by index id.
	 */
	private Map<String, Set<String>> runningMap = new ConcurrentHashMap<String, Set<String>>();

	public DistributedIndexLock(String dbIp, int dbPort, String dbName, String userName, String pwd) {
		jdbcStr = "jdbc:mysql://" + dbIp + ":" + dbPort + "/" + dbName
				+ "?usingUnicode=true&characterEncoding=gbk&autoReconnect=true&failOverReadOnly=false";
		dbUser = userName;
		dbPwd = pwd;
	}
	
	public DistributedIndexLock(String dbIp, int dbPort, String dbName, String userName, String pwd, String selfKey) {
		this(dbIp, dbPort, dbName, userName, pwd);
		// A null selfKey keeps the local address.
		if (selfKey != null) {
			this.selfKey = selfKey;
		}
	}

	@Override
	public boolean lockIndex(String index, String key, long timeout) throws InterruptedException {
		// timeout is in milliseconds and is only checked after a failed attempt. For example, with
		// timeout 90,000, attempts run at 0, about 60,000 and about 120,000 ms, and the call
		// returns false after the third, because the sleep always lasts a full minute.
		long start = System.currentTimeMillis();
		LockInfo lockInfo = null;
		try {
			for (;;) {
				lockInfo = getLockInfo(index, key);
				if (lockInfo == null) {
					// The check is repeated under the monitor, so two threads of this instance
					// cannot both insert the row for the same pair.
					synchronized (this) {
						lockInfo = getLockInfo(index, key);
						if (lockInfo == null) {
							lockInfo = initLock(index, key);
						}
					}
				}
				if (lock(lockInfo)) {
					// The connection stays on the thread so a later unlockIndex on the same thread
					// reuses it and then closes it.
					return true;
				} else {
					if (System.currentTimeMillis() - start >= timeout) {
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
			}
		} catch (SQLException e) {
			closeConnection();
			throw new RuntimeException("DB access error", e);
		}
	}

	private void closeConnection() {
		Connection conn = connectionLocal.get();
		if (conn != null) {
			// The connection is removed before it is closed, so the next getConn opens a fresh one
			// instead of returning a closed one.
			connectionLocal.remove();
			DBTools.closeConnection(conn);
		}
	}
	
	private Connection getConn() {
		Connection conn = connectionLocal.get();
		if (conn == null) {
			// Connection problems are rethrown as RuntimeException, so the SQLException handlers
			// in the callers never see them.
			try {
				Class.forName("com.mysql.jdbc.Driver");
			} catch (ClassNotFoundException e) {
				throw new RuntimeException("No jdbc driver found for mysql", e);
			}
			try {
				conn = DriverManager.getConnection(jdbcStr, dbUser, dbPwd);
			} catch (SQLException e) {
				throw new RuntimeException("Get mysql connection error", e);
			}
			connectionLocal.set(conn);
		}
		return conn;
	}

	@Override
	public void unlockIndex(String index, String key) {
		try {
			// getLockInfo may already have released the row here if its task id is missing from
			// runningMap, and then it reports the row as unlocked.
			LockInfo info = getLockInfo(index, key);
			if (info == null) {
				return;
			}
			if (NOT_LOCKED.equals(info.getIsLocked())) {
				return;
			}else if(!selfKey.equals(info.getRunAt())){
				throw new RuntimeException("Lock is locked by [" + info.getRunAt()
						+ "] not ["+selfKey+"]");
			}
			
			// 解除自身加的锁
			unlock(info, false);
		} catch (SQLException e) {
			throw new RuntimeException("DB access error", e);
		} finally {
			// Runs on every path, so each unlock ends with the thread's connection closed.
			closeConnection();
		}
	}

	private LockInfo initLock(String indexId, String indexKey) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = getConn().prepareStatement(INSERT_LOCK_SQL);
			ps.setString(1, indexId);
			ps.setString(2, indexKey);
			ps.executeUpdate();
			// Builds the result from the arguments rather than re-reading the row; lock only needs
			// the two ids.
			LockInfo info = new LockInfo();
			info.setIndexId(indexId);
			info.setIndexKey(indexKey);
			info.setIsLocked(NOT_LOCKED);
			return info;
		} finally {
			DBTools.closeStatement(ps);
		}
	}

	private LockInfo getLockInfo(String indexId, String indexKey) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = getConn().prepareStatement(GET_LOCK_SQL);
			ps.setString(1, indexId);
			ps.setString(2, indexKey);
			rs = ps.executeQuery();
			if (rs.next()) {
				LockInfo info = new LockInfo();
				info.setIndexId(rs.getString("index_id"));
				info.setIndexKey(rs.getString("index_key"));
				info.setIsLocked(rs.getString("locked"));
				info.setLastLockTime(rs.getTimestamp("last_lock_time"));
				info.setTaskId(rs.getString("task_id"));
				info.setRunAt(rs.getString("run_at"));
				
				// Repairs the row before returning it, inside the same monitor as lock, so a task
				// id that was just acquired is already in the set when this check runs.
				synchronized(this){
					if(LOCKED.equals(info.getIsLocked())){
						if(selfKey.equals(info.getRunAt())){
							// The row names this node, but this instance never recorded the task
							// id. Since the set starts empty, a row left by an earlier instance
							// with the same selfKey is released here.
							if (!getTaskSet(indexKey).contains(info.getTaskId())) {
								if (unlock(info, false)) {
									info.setIsLocked(NOT_LOCKED);
									info.setTaskId(null);
									info.setRunAt(null);
								}else{
									// The release matched no row, so the row changed after the
									// read; read it again.
									return getLockInfo(indexId, indexKey);
								}
							}
						}else if(System.currentTimeMillis() - info.getLastLockTime().getTime() >= MAX_LOCK_TIME){
							// 加锁时间超时
							unlock(info, true);
						}
					}
					return info;
				}
			}
			return null;
		} finally {
			DBTools.closeResultSet(rs);
			DBTools.closeStatement(ps);
		}
	}

	private Set<String> getTaskSet(String indexKey){
		Set<String> set = runningMap.get(indexKey);
		if(set == null){
			synchronized(runningMap){
				set = runningMap.get(indexKey);
				if(set == null){
					// A synchronized set, and unlock and lock also lock on it while changing it.
					set = Collections.synchronizedSet(new HashSet<String>());
					runningMap.put(indexKey, set);
				}
			}
		}
		return set;
	}
	
	/**
	 * A normal release matches task_id and run_at, so it cannot clear a lock taken again by
	 * another task. A forced release ignores run_at only.
	 */
	private boolean unlock(LockInfo info, boolean force) throws SQLException {
		PreparedStatement ps = null;
		try {
			// Parameter order is the same for both statements; only the normal one binds run_at as
			// the fourth.
			ps = getConn().prepareStatement(force?UNLOCK_SQL_FORCE:UNLOCK_SQL);
			ps.setString(1, info.getIndexId());
			ps.setString(2, info.getIndexKey());
			ps.setString(3, info.getTaskId());
			if(!force){
				ps.setString(4, info.getRunAt());
			}
			int count = ps.executeUpdate();
			// Zero rows means the holder, task or state changed since the read, and the task set
			// is left untouched.
			if (count <= 0){
				return false;
			}
			Set<String> set = getTaskSet(info.getIndexKey());
			synchronized(set){
				set.remove(info.getTaskId());
			}
			info.setIsLocked(NOT_LOCKED);
			info.setTaskId(null);
			return true;
		} finally {
			DBTools.closeStatement(ps);
		}

	}

	/**
	 * The update only matches locked = '0', so the database decides which caller wins. A count of
	 * 0 means someone else holds the row. Synchronized like the check in getLockInfo, so another
	 * thread never reads the new holding before its task id is in the task set.
	 */
	private synchronized boolean lock(LockInfo info) throws SQLException {
		// A new UUID is made for each attempt, so the task id tells apart each acquisition, even
		// from the same node.
		String taskId = UUID.randomUUID().toString();
		PreparedStatement ps = null;
		PreparedStatement stat = null;
		ResultSet rs = null;
		try {
			ps = getConn().prepareStatement(LOCK_SQL);
			ps.setString(1, selfKey);
			ps.setString(2, taskId);
			ps.setString(3, info.getIndexId());
			ps.setString(4, info.getIndexKey());
			int count = ps.executeUpdate();
			if (count <= 0){
				return false;
			}
			info.setIsLocked(LOCKED);
			info.setTaskId(taskId);
			info.setRunAt(selfKey);
			// Reads back last_lock_time because the database set it with now(); if no row is
			// found, the field keeps its old value.
			stat = getConn().prepareStatement("SELECT last_lock_time FROM "+LOCK_TABLE_NAME+" WHERE task_id = ? AND run_at = ?");
			stat.setString(1, taskId);
			stat.setString(2, selfKey);
			rs = stat.executeQuery();
			if (rs.next()) {
				info.setLastLockTime(rs.getTimestamp(1));
			}
			synchronized(getTaskSet(info.getIndexKey())){
				getTaskSet(info.getIndexKey()).add(taskId);
			}
			return true;
		} finally {
			DBTools.closeStatement(ps);
			DBTools.closeResultSet(rs);
			DBTools.closeStatement(stat);
		}

	}

	/**
	 * In-memory copy of one lock row; isLocked holds "1" or "0", and runAt holds the holder's
	 * selfKey.
	 */
	private class LockInfo {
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

	public static String getLocalAddress() {
		Enumeration<NetworkInterface> netInterfaces = null;
		try {
			netInterfaces = NetworkInterface.getNetworkInterfaces();
			while (netInterfaces.hasMoreElements()) {
				NetworkInterface ni = netInterfaces.nextElement();
				Enumeration<InetAddress> ips = ni.getInetAddresses();
				while (ips.hasMoreElements()) {
					String ip = ips.nextElement().getHostAddress();
					if(ip.startsWith("192.")||ip.startsWith("10.")||ip.startsWith("172.")){
						return ip;
					}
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
}
