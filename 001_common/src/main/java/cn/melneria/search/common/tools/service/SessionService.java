/*
 * Stores and looks up login sessions in the KS_SESSION table. addSession requires a session id and
 * a user id and sets CREATE_AT with now(). findBysessionId returns the matching row as a map from
 * resultToMap, or null.
 */
package cn.melneria.search.common.tools.service;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 处理session操作类
 */
public class SessionService extends CommonService {
	public SessionService(){
		tableName = "KS_SESSION";
	}
	/**
	 * 根据session查询指定的session信息
	 * @param sessionId
	 * @return
	 */
	public Map<String,Object> findBysessionId(String sessionId){
		// A blank sessionId gives null without querying.
		if(StringUtils.isBlank(sessionId)){
			return null;
		}
		String sql = "SELECT * FROM " + tableName + " WHERE SESSION_ID = ?";
		return findOne(sql,sessionId);
	}
	
	/**
	 * 添加session
	 * @param sessionId
	 * @param userId
	 * @param account
	 * @param ip
	 * @return
	 */
	public boolean addSession(String sessionId, String userId, String account, String ip) {
		if(StringUtils.isBlank(sessionId) || StringUtils.isBlank(userId)){
			return false;
		}
		String sql = "INSERT INTO " + tableName + " (SESSION_ID, USER_ID, ACCOUNT, IP, CREATE_AT) VALUES ( ?, ?, ?, ?, now())";
		// account and ip may be null; the insert reports true only when a row was written.
		return add(sql, sessionId,userId,account,ip);
	}
	
	@Override
	protected Map<String, Object> resultToMap(ResultSet res)
			throws SQLException {
		Map<String, Object> record = null;
		record = new HashMap<String, Object>();
		record.put("session_id", res.getString("SESSION_ID"));
		record.put("user_id", res.getString("USER_ID"));
		// Unlike the other services, this keeps the creation time as a Timestamp object instead of
		// formatted text, and it maps no row id.
		record.put("create_at", res.getTimestamp("CREATE_AT"));
		record.put("ip", res.getString("IP"));
		record.put("account", res.getString("ACCOUNT"));
		return record;
	}
}
