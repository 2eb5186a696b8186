/*
 * Three static helpers, one per JDBC resource type, follow the same pattern. Each returns at once
 * on null, and otherwise calls close and catches any Exception, logging it as a warning through
 * the shared class logger. A caller can therefore close everything in a finally block without a
 * failing close replacing the exception already in flight.
 */
package cn.melneria.search.common.data;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 安静地关闭JDBC资源：参数为null时什么都不做，关闭失败只记录日志
 */
public class DBTools {
	private static final Logger logger = LoggerFactory.getLogger(DBTools.class);

	public static void closeConnection(Connection conn) {
		if (conn == null)
			return;
		try {
			conn.close();
		} catch (Exception e) {
			logger.warn("close connection error", e);
		}
	}

	public static void closeStatement(Statement stat) {
		if (stat == null)
			return;
		try {
			stat.close();
		} catch (Exception e) {
			logger.warn("close statement error", e);
		}
	}

	public static void closeResultSet(ResultSet rs) {
		if (rs == null)
			return;
		try {
			rs.close();
		} catch (Exception e) {
			logger.warn("close result set error", e);
		}
	}
}
