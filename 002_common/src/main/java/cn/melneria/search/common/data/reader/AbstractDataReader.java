/*
 * Base for readers that pull rows from a JDBC connection one page at a time through a
 * SqlStatement. The statement is built lazily from getSql on the first read. For each page, a
 * subclass's loadResult binds the parameters and runs the query, and the page goes back as a
 * JdbcValueSource for DataIterateReader to iterate. Another page is loaded only while the previous
 * one came back full; otherwise the statement is closed and reading ends.
 */
package cn.melneria.search.common.data.reader;

import cn.melneria.search.common.data.SqlStatement;
import cn.melneria.search.common.data.value.JdbcValueSource;
import cn.melneria.search.common.data.value.ValueSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDataReader extends DataIterateReader
{
    private static Logger logger = LoggerFactory.getLogger(AbstractDataReader.class);

    protected Connection connection;
    /**
     * Rows per page; a page with exactly this many rows triggers another query.
     */
    protected int pageSize;
    private SqlStatement stat;
    private String instanceSql;

    public AbstractDataReader(Connection connection, int pageSize)
    {
        this.connection = connection;
        this.pageSize = pageSize;
    }

    public AbstractDataReader(Connection connection, int pageSize, String sql)
    {
        this.connection = connection;
        this.pageSize = pageSize;
        this.instanceSql = sql;
    }

    /**
     * 通过{@link #getSql()}返回的sql创建分页读取时使用的{@link SqlStatement}对象
     *
     * @return 创建的{@link SqlStatement}。如果返回为null，则表示该 Reader不需要读取任何数据
     */
    protected SqlStatement createStatement() throws SQLException
    {
        String sql = getSql();
        // A null SQL makes readValueSource return null, so the reader ends without touching the
        // database.
        if (sql == null)
        {
            logger.info("No sql found in this DbDataReader,will skip it");
            return null;
        }

        logger.debug("The sql to read data is:{}",sql);

        return new SqlStatement(sql, connection);
    }

    /**
     * 获取读取数据用的sql语句，默认返回构造时传入的sql，子类可以覆盖
     *
     * @return
     */
    protected String getSql()
    {
        return instanceSql;
    }

    /**
     * Called once per page with the same stat; implementations bind that page's parameters and
     * execute it.
     */
    abstract ResultSet loadResult(SqlStatement stat) throws SQLException;

    /**
     * With pageSize 100, a 100-row page asks for another page and a 37-row page ends reading; a
     * last page of exactly 100 rows costs one more query that returns 0 rows.
     */
    boolean hasMorePage(int lastResultCount)
    {
        return lastResultCount == pageSize;
    }

    @Override
    protected ValueSource readValueSource() throws SQLException
    {
        try
        {
            // Created once and kept for every page, so its cached PreparedStatements are reused
            // across pages.
            if (stat == null)
            {
                stat = createStatement();
            }
            if (stat == null)
            {
                return null;
            }
            // getLastReadCount here is still the previous page's row count, since
            // DataIterateReader resets it only after a new source is returned.
            if (isFirstRead() || hasMorePage(getLastReadCount()))
            {
                logger.debug("Start to load a data page from database...");
                ResultSet rs = loadResult(stat);
                return new JdbcValueSource(rs);
            }
            else
            {
                // Once paging stops, DataIterateReader records the end and does not call again.
                stat.close();
                stat = null;
                logger.debug("Load a data page end and have no more data...");
                return null;
            }

        }
        catch (SQLException e)
        {
            // The default handler rethrows; only an override that returns normally reaches this
            // null, which ends reading.
            handleError(e);
            logger.debug("Load a data page end and have no more data...");
            return null;
        }
    }

    /**
     * 对一些sql异常做异常情况处理，默认直接抛出
     */
    protected <E extends Exception> void handleError(E e) throws E
    {
        throw e;
    }

    @Override
    public String reportCurrentInfo()
    {
        return "Reader Type[" + getClass().getName() + "],pageSize[" + pageSize + "],the last page read rows count["
                + getLastReadCount() + "]";
    }

    @Override
    public void close()
    {
        // Only the SqlStatement's cached statements are closed; the connection is not closed here.
        if (stat != null)
        {
            stat.close();
        }
    }
}
