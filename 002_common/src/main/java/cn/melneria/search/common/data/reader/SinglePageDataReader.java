/*
 * Runs its SQL once and returns every row, with no paging.
 */
package cn.melneria.search.common.data.reader;

import cn.melneria.search.common.data.SqlStatement;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 一个简单的Reader，只执行一次sql并读取其对应的全部数据，不做分页。
 *
 */
public class SinglePageDataReader extends AbstractDataReader
{
    public SinglePageDataReader(Connection connection)
    {
        super(connection, 0);
    }

    public SinglePageDataReader(Connection connection,String sql) {
        super(connection, 0, sql);
    }

    @Override
    ResultSet loadResult(SqlStatement stat) throws SQLException
    {
        setParameters(stat);
        return stat.executeQuery();
    }

    /**
     * Empty by default, which suits SQL without parameters; otherwise a subclass must set every
     * key the SQL uses, since SqlStatement rejects missing ones.
     */
    protected void setParameters(SqlStatement stat)
    {
    }

    @Override
    boolean hasMorePage(int lastResultCount)
    {
        // Always false, so the page size of 0 never comes into play.
        return false;
    }
}
