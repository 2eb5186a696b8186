/*
 * Contract for pulling records one at a time into a DataProcessor, with a status description and a
 * close step.
 */
package cn.melneria.search.common.data.reader;

import cn.melneria.search.common.data.DataProcessor;

import java.sql.SQLException;

/**
 * 数据读取器的抽象
 *
 */
public interface DataReader
{
    /**
     * 读取下一条数据
     * 
     * @return true表示读取了下一条数据， false表示数据读取结束。
     */
    public boolean readNextData(DataProcessor process) throws SQLException, InterruptedException;

    public String reportCurrentInfo();
    
    public void close();
}
