/*
 * Reads rows in pages by passing a running row offset into the SQL's LIMIT clause. Each processed
 * row advances the offset, so the next page starts right after the rows already read. Before every
 * query, loadResult binds the offset, the page size and the optional from/to Params, and
 * AbstractDataReader stops once a page is short.
 */
package cn.melneria.search.common.data.reader;

import cn.melneria.search.common.data.DataProcessor;
import cn.melneria.search.common.data.Param;
import cn.melneria.search.common.data.SqlStatement;
import cn.melneria.search.common.data.value.ValueSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 一个基于mysql的limit语句的数据批量读取器。使用这个reader的sql中，需要具备一个用于分页的limit顺序，以及limit的行偏移量参数
 *
 * <pre>
 * 由该类实际执行的sql语句应该大致如下：
 *   select 字段名 , 主键字段名 from 表名
 *        where '前后固定约束条件(如lastupdatetime<=#to or  lastupdatetime=#to and moid <=#tomoid )'
 *   order by 主键字段名,moid limit #偏移参数名,pageSize
 * </pre>
 *
 */
public class OffsetPageDataReader extends AbstractDataReader
{
    private static Logger logger = LoggerFactory.getLogger(OffsetPageDataReader.class);

    /**
     * Total rows processed across all pages; with pageSize 100, after two full pages the third
     * query uses offset 200.
     */
    private int offset = 0;

    private String offsetParamName;
    private Param pageSizeParam;

    private Param fromParam;
    private Param toParam;

    public OffsetPageDataReader(Connection connection, String sql,String offsetParamName, Param pageSizeParam, Param fromParam, Param toParam)
    {
        super(connection,(Integer)pageSizeParam.getValue(),sql);
        this.pageSizeParam = pageSizeParam;
        this.offsetParamName = offsetParamName;
        this.fromParam = fromParam;
        this.toParam = toParam;
    }

    /**
     * Leaves offsetParamName and the Params null, so only a subclass that overrides setStatParams
     * can bind this SQL's parameters.
     */
    public OffsetPageDataReader(Connection connection, int pageSize, String sql) {
        super(connection, pageSize, sql);
    }

    @Override
    ResultSet loadResult(SqlStatement stat) throws SQLException
    {
        setStatParams(stat, offset, pageSize);
        return stat.executeQuery();
    }

    /**
     * 设置sql参数
     * @param stat
     * @param offset
     * @param pageSize
     */
    protected void setStatParams(SqlStatement stat, int offset, int pageSize) throws SQLException
    {
        // Bound on every call, since SqlStatement drops values after each build and throws for a
        // missing key.
        stat.setParameter(offsetParamName, offset);
        stat.setParameter(pageSizeParam);
        if (fromParam != null)
        {
            stat.setParameter(fromParam);
        }
        if (toParam != null)
        {
            stat.setParameter(toParam);
        }
    }

    @Override
    void readResult(ValueSource vs, DataProcessor processor) throws SQLException, InterruptedException
    {
        // Counted before processing, so a row whose processing throws still advances the offset.
        offset++;
        super.readResult(vs, processor);
    }

    @Override
    protected <E extends Exception> void handleError(E e) throws E
    {
        logger.error("Read database error" + reportCurrentInfo(), e);
        super.handleError(e);
    }

    @Override
    public String reportCurrentInfo()
    {
        return super.reportCurrentInfo() + ",DB row offset[" + offset + "]";
    }
}
