/*
 * Reads values from a JDBC ResultSet for ValueSource users. Each getter reads the named column of
 * the current row and rethrows any SQLException as an unchecked RuntimeException that carries it
 * as cause. The cursor moves only through moveToNext, which must return true before the first
 * read, because a new ResultSet sits before its first row. The class does not close the ResultSet
 * it is given.
 */
package cn.melneria.search.common.data.value;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * 从一个ResultSet中读取值：{@code moveToNext()}移到下一行，再按列名读取当前行的值
 */
public class JdbcValueSource implements ValueSource {

	private ResultSet rs;

	public JdbcValueSource(ResultSet rs) {
		this.rs = rs;
	}

	public int getInt(String key) {
		try {
			// For SQL NULL the JDBC primitive getters return 0, so a null column reads the same as
			// zero here and in the other numeric getters.
			return rs.getInt(key);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public long getLong(String key) {
		try {
			return rs.getLong(key);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public byte getByte(String key) {
		try {
			return rs.getByte(key);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public double getDouble(String key) {
		try {
			return rs.getDouble(key);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public short getShort(String key) {
		try {
			return rs.getShort(key);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public String getString(String key) {
		try {
			return rs.getString(key);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Read as a timestamp, so the time of day is kept.
	 */
	public Date getDate(String key) {
		return getTimestamp(key);
	}

	public Timestamp getTimestamp(String key) {
		try {
			return rs.getTimestamp(key);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public boolean moveToNext() {
		try {
			// Returns false once the cursor is past the last row; a getter called after that fails
			// with the wrapped SQLException.
			return rs.next();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
}
