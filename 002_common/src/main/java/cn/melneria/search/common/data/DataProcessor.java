/*
 * Callback handed to DataReader.readNextData, taking one ValueSource per call.
 */
package cn.melneria.search.common.data;

import cn.melneria.search.common.data.value.ValueSource;

import java.sql.SQLException;

public interface DataProcessor {
	public void processData(ValueSource vs) throws SQLException, InterruptedException;
}
