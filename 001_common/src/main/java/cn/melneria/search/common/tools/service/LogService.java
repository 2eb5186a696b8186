/*
 * Appends audit entries to the KS_LOG table and maps its rows for the inherited listing and paging
 * methods. addLog needs a detail and an action, inserts them together with the IP, referer and
 * account, and sets TIME with now().
 */
package cn.melneria.search.common.tools.service;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 操作日志操作类
 */
public class LogService extends CommonService {
	public LogService(){
		tableName = "KS_LOG";
	}
	
	/**
	 * 添加日志
	 * @param account
	 * @param detail
	 * @param ip
	 * @param referer
	 * @param action
	 * @return
	 */
	public boolean addLog(String account, String detail, String ip,
			String referer, String action) {
		// Only detail and action are required; account, ip and referer may be null.
		if(StringUtils.isBlank(detail) || StringUtils.isBlank(action)){
			return false;
		}
		String sql = "INSERT INTO " + tableName + " (ACTION, DETAIL, IP, REFERER, ACCOUNT, TIME) VALUES (?, ?, ?, ?, ?, now())";
		
		return add(sql, action,detail,ip,referer,account);
	}

	@Override
	protected Map<String, Object> resultToMap(ResultSet res)
			throws SQLException {
		Map<String, Object> record = null;
		record = new HashMap<String, Object>();
		record.put("id", res.getLong("ID"));
		record.put("account", res.getString("ACCOUNT"));
		record.put("detail", res.getString("DETAIL"));
		record.put("ip", res.getString("IP"));
		record.put("referer", res.getString("REFERER"));
		// getLong yields 0 when USER_ID is SQL NULL, and addLog never sets this column.
		record.put("user_id", res.getLong("USER_ID"));
		record.put("action", res.getString("ACTION"));
		record.put("time", dateToStr(res.getTimestamp("TIME"),null));
		return record;
	}
	
}
