/*
 * Reads, adds, edits and bulk-imports rows of the YISOU_AD table through the helpers inherited
 * from CommonService, which opens the shared conn field lazily on first use. Lookups go through
 * findOne and come back as maps built by resultToMap, which turns the start, end and create dates
 * into yyyy-MM-dd strings. Each single write commits on its own. excuteImport instead binds every
 * parameter list into one JDBC batch, commits once, and hands conn to ConnectionUtils.close; the
 * other methods leave closing to the caller through CloseConnection.
 */
package cn.melneria.search.common.tools.service;

import cn.melneria.search.common.tools.conn.ConnectionUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 广告操作类
 */
public class AdService extends CommonService {
	private static Logger logger = Logger.getLogger(AdService.class);
	
	public AdService(){
		// CommonService builds the SQL for list, page, count and delete from tableName, and
		// find(String) uses it too; the other queries here name YISOU_AD directly.
		tableName = "YISOU_AD";
	}
	/**
	 * 根据ID获取广告信息
	 * @param id
	 * @return
	 */
	public Map<String,Object> find(String id){
		// A null, empty or whitespace-only id returns null without touching the database.
		if(StringUtils.isBlank(id)){
			return null;
		}
		String sql = "SELECT * FROM " + tableName + " WHERE ID = ?";
		
		return findOne(sql,id);
	}
	
	/**
	 * 此方法用于检测重复
	 * @param serviceId
	 * @param keyWord
	 * @return
	 */
	public Map<String,Object> find(String serviceId,String keyWord,String adContentId,Date startDate){
		
		// Matches an ad with the same service, keyword and content whose END_DATE is on or after
		// startDate; addParam binds the Date as an SQL DATE, so its time of day is dropped.
		String sql = "SELECT * FROM YISOU_AD WHERE SERVICE_ID = ? AND KEY_WORD = ? AND AD_CONTENT_ID = ? AND END_DATE >= ?";
		
		return findOne(sql,serviceId,keyWord,adContentId,startDate);
	}
	
	public Map<String,Object> find(String serviceId,String keyWord,String adContentId){
		
		String sql = "SELECT * FROM YISOU_AD WHERE SERVICE_ID = ? AND KEY_WORD = ? AND AD_CONTENT_ID = ?";
		
		return findOne(sql,serviceId,keyWord,adContentId);
	}
	
	/**
	 * 添加广告
	 * @param params
	 * @return
	 */
	public boolean addAd(List<Object> params){
		
		// params must hold seven values in column order: service id, keyword, content id,
		// description, start date, end date, weight; now() sets both CREATE_TIME and
		// LAST_MODIFY_TIME.
		String sql = "INSERT INTO YISOU_AD "
				+ " (SERVICE_ID,KEY_WORD,AD_CONTENT_ID,AD_DESC,START_DATE,END_DATE,CREATE_TIME,LAST_MODIFY_TIME,WEIGHT) VALUES (?,?,?,?,?,?,now(),now(),?)";
		
		return add(sql, params);
	}
	
	/**
	 * 根据ID修改广告:开始时间、结束时间、权重、描述
	 * @param decription
	 * @param startDate
	 * @param endDate
	 * @param wight
	 * @param id
	 * @return
	 */
	public boolean updateAd(String decription, Date startDate,
			Date endDate, String wight,Long id){
		
		String sql = "UPDATE YISOU_AD SET START_DATE = ?, END_DATE = ?, LAST_MODIFY_TIME = now(), WEIGHT = ?, AD_DESC = ? WHERE ID = ?";
		
		// Arguments are passed in placeholder order, which differs from this method's parameter
		// order; the result is true only when at least one row changed, and a failed update also
		// yields false because update returns 0.
		return update(sql, startDate,endDate,wight,decription,id)>0;
	}
	
	/**
	 * 按id串读取广告列表
	 * @param ids
	 * @return
	 */
	public List listByIds(String ids[]){
		if(ids != null && ids.length >0){
			StringBuffer condition = new StringBuffer(" AND ID IN (");
			for(String param : ids){
				// Long.valueOf throws NumberFormatException on a non-numeric entry before any
				// query is built, so only parsed numbers enter the SQL text; for {"3","7"} the
				// condition becomes " AND ID IN (3,7)".
				condition.append(Long.valueOf(param)).append(",");
			}
			// Drops the trailing comma left by the loop.
			condition.deleteCharAt(condition.length()-1);
			condition.append(")");
			return list(condition.toString(), "");
		}
		return null;
	}
	
	/**
	 * 执行相关sql
	 * @param sql
	 * @param params
	 * @return
	 */
	public int[] excuteImport(String sql,List<List<Object>> params){
		// results has one slot per parameter list and stays all zeros when no connection is
		// available, the list is empty, or the batch fails.
		int size = (params!=null)?params.size():0;
		int results[] = new int[size];
		if(!isConnActived()){
			return results;
		}
		if(size>0){
			if(logger.isDebugEnabled()){
				logger.debug(sql);
			}
			PreparedStatement ps = null;
			try {
				// With auto-commit off, the whole batch becomes one transaction that is committed
				// at the end.
				conn.setAutoCommit(false);
				ps = conn.prepareStatement(sql);
				for(List<Object> param : params){
					addParam(ps, param);
					ps.addBatch();
				}
				results = ps.executeBatch();
				conn.commit();
			} catch (Exception e) {
				logger.error("import ad error",e);
			} finally{
				// Unlike the inherited methods, this passes conn so the connection is closed as
				// well.
				ConnectionUtils.close(null, ps, conn);
			}
		}
		
		return results;
	}
	
	@Override
	protected Map<String, Object> resultToMap(ResultSet res)
			throws SQLException {
		Map<String, Object> record = new HashMap<String,Object>();
		// A new formatter is made per call and used for three date columns, while LAST_MODIFY_TIME
		// stays a java.sql.Date object instead of a string.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		record.put("id", res.getLong("ID"));
		record.put("service_id", res.getString("SERVICE_ID"));
		record.put("key_word", res.getString("KEY_WORD"));
		record.put("ad_content_id", res.getString("AD_CONTENT_ID"));
		record.put("ad_desc", res.getString("AD_DESC"));
		record.put("ad_url", res.getString("AD_URL"));
		record.put("start_date", dateToStr(res.getDate("START_DATE"),sdf));
		record.put("end_date", dateToStr(res.getDate("END_DATE"),sdf));
		record.put("create_time", dateToStr(res.getDate("CREATE_TIME"),sdf));
		record.put("last_modify_time", res.getDate("LAST_MODIFY_TIME"));
		record.put("weight", res.getLong("WEIGHT"));
		return record;
	}

}
