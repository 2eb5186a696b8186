/*
 * Looks up, adds and lists rows of the KS_USER table through the CommonService helpers, and
 * returns each row as a map built by resultToMap. Lookups return null for blank keys, and addUser
 * rejects missing fields before it inserts. The base class opens the connection lazily and leaves
 * it for the caller to close.
 */
package cn.melneria.search.common.tools.service;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 用户操作类
 */
public class AdminService extends CommonService {
	public AdminService(){
		tableName = "KS_USER";
	}
	
	/**
	 * 根据用户短账号获取用户信息
	 * @param account
	 * @return
	 */
	public Map<String,Object> findByAccount(String account){
		// A blank account returns null; findOne also gives null when no row matches or the query
		// fails.
		if(StringUtils.isBlank(account)){
			return null;
		}
		String sql = "SELECT * FROM " + tableName + " WHERE ACCOUNT = ?";
		
		return findOne(sql,account);
	}
	
	/**
	 * 根据用户ID获取用户信息
	 * @param userId
	 * @return
	 */
	public Map<String,Object> findByUserId(String userId){
		if(StringUtils.isBlank(userId)){
			return null;
		}
		String sql = "SELECT * FROM " + tableName + " WHERE USER_ID = ?";
		
		return findOne(sql,userId);
	}
	
	/**
	 * 添加用户
	 * @param account
	 * @param userName
	 * @param departName
	 * @param role
	 * @return
	 */
	public boolean addUser(String userId, String account, String userName,
			String departName, int role) {
		// A role of 0 counts as missing, while userId is passed to the insert without a check.
		if(StringUtils.isBlank(account) || StringUtils.isBlank(userName) || StringUtils.isBlank(departName) || role == 0){
			return false;
		}
		String sql = "INSERT INTO KS_USER (USER_ID, ACCOUNT, USER_NAME, DEPART_NAME, ROLE, CREATEAT) VALUES (?, ?, ?, ?, ?, now())";
		
		return add(sql, userId,account,userName,departName,role);
	}
	
	/**
	 * 按id串读取用户列表
	 * @param ids
	 * @return
	 */
	public List listByIds(String ids[]){
		if(ids != null && ids.length >0){
			StringBuffer condition = new StringBuffer(" AND ID IN (");
			for(String param : ids){
				// Each id is parsed with Long.valueOf, so a non-numeric id throws
				// NumberFormatException before the query runs.
				condition.append(Long.valueOf(param)).append(",");
			}
			condition.deleteCharAt(condition.length()-1);
			condition.append(")");
			return list(condition.toString(), "");
		}
		return null;
	}
	
	@Override
	protected Map<String, Object> resultToMap(ResultSet res)
			throws SQLException {
		Map<String, Object> record = null;
		record = new HashMap<String, Object>();
		record.put("id", res.getLong("ID"));
		record.put("account", res.getString("ACCOUNT"));
		record.put("user_name", res.getString("USER_NAME"));
		record.put("depart_name", res.getString("DEPART_NAME"));
		record.put("role", res.getInt("ROLE"));
		// A null sdf makes dateToStr use the base yyyy-MM-dd HH:mm:ss format; a null CREATEAT
		// becomes an empty string.
		record.put("create_at", dateToStr(res.getTimestamp("CREATEAT"),null));
		record.put("user_id", res.getString("USER_ID"));
		return record;
	}

}
