/*
 * Turns a series of row sources into a reader that hands the processor one row per readNextData
 * call. When the current source runs out, it asks the subclass's readValueSource for the next one.
 * A null from readValueSource marks the end for good. The count of rows read from the current
 * source lets subclasses decide whether to fetch another page.
 */
package cn.melneria.search.common.data.reader;

import cn.melneria.search.common.data.DataProcessor;
import cn.melneria.search.common.data.value.ValueSource;

import java.sql.SQLException;

public abstract class DataIterateReader implements DataReader
{
    private ValueSource currentSource;
    private boolean readEnd;

    /**
     * Rows processed from the current source; reset to 0 only when a new source arrives.
     */
    private int lastReadCount;
    private boolean firstRead = true;

    /**
     * 读取下一条数据并交给processor处理，当前结果集读完时加载下一个结果集
     * 
     * @return 如果当前没有数据，则返回false，否则返回true
     */
    @Override
    public boolean readNextData(DataProcessor processor) throws SQLException, InterruptedException
    {
        if (currentSource != null)
        {
            if (currentSource.moveToNext())
            {
                readResult(currentSource,processor);
                lastReadCount++;
                return true;
            }
            else
            {
                currentSource = null;
                // Recurses so the same call moves on to the next source instead of reporting no
                // data.
                return readNextData(processor);
            }
        }
        else
        {
            if(currentSource == null && readEnd)
                return false;
        }

        try
        {
            currentSource = readValueSource();
        }
        catch (Exception e)
        {
            // Every exception from readValueSource, checked ones included, reaches the caller
            // wrapped in RuntimeException.
            throw new RuntimeException(e);
        }
        // Cleared after the first load attempt, whatever its outcome.
        firstRead = false;
        if (currentSource == null)
        {
            readEnd = true;
            return false;
        }

        lastReadCount = 0;
        return readNextData(processor);
    }

    /**
     * 由子类实现的加载结果集方法，此方法可能返回空的结果集
     * 
     * @return null表示没有了结果集了，否则表示一个结果集(可能为空)
     * @throws Exception
     */
    protected abstract ValueSource readValueSource() throws Exception;

    /**
     * 处理当前结果集中的一条数据，子类可以覆盖以在处理前后做额外的工作
     */
    void readResult(ValueSource vs,DataProcessor processor) throws SQLException, InterruptedException
    {
        // Subclasses override this to note the row's position before delegating here.
        processor.processData(vs);
    }

    public int getLastReadCount()
    {
        return lastReadCount;
    }

    protected boolean isReadEnd()
    {
        return readEnd;
    }

    protected boolean isFirstRead()
    {
        return firstRead;
    }
}
