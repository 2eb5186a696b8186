/*
 * Reads a table in pages ordered by an id column, starting each page after the id of the last row
 * processed instead of using an offset. Before every query, loadResult binds the id, the page size
 * and the optional from/to Params; SqlStatement needs this because it drops values after each
 * build. readResult records each row's id as it is processed, so the next page starts from the
 * last id seen, while the first page uses initId. AbstractDataReader stops paging once a page is
 * short.
 */
package cn.melneria.search.common.data.reader;

import cn.melneria.search.common.data.DataProcessor;
import cn.melneria.search.common.data.Param;
import cn.melneria.search.common.data.SqlStatement;
import cn.melneria.search.common.data.value.ValueSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 一个基于主键的数据批量读取器，主键内容可以是日期类型。在数据库中每张数据表应该只有有一个{@link IdPageDataReader}
 * 调用其上面的{@link #readNextData(DataProcessor)}方法不断读取后续内容。
 *
 * <pre>
 * 由该类实际执行的sql语句应该大致如下：
 *   select 字段名 , 主键字段名 from 表名
 *        where '前后固定约束条件(如lastupdatetime<=#to or  lastupdatetime=#to and moid <=#tomoid )'
 *          and (主键字段名=#主键参数名 and moid > #lastMoid or 主键字段名 >#主键参数名)
 *   order by 主键字段名,moid limit 0,pageSize
 * </pre>
 *
 */
public class IdPageDataReader extends AbstractDataReader
{
    private static Logger logger = LoggerFactory.getLogger(IdPageDataReader.class);

    /**
     * Id of the most recently processed row, bound as the lower bound of every page after the
     * first.
     */
    private Object minId;

    /** 开始获取数据的id, 如果本id对应的数据是可以被获取到的 */
    protected Object initId;

    /** 用于id和获取最后一个id值的列名 */
    protected String idColumnName;

    /** sql中，如果换算为实际的sql，此id参数的参数名 */
    private String idParamName;

    private Param pageSizeParam;

    private Param fromParam;

    private Param toParam;

    /**
     * True until the first page's parameters are set, so that page binds initId.
     */
    private boolean first = true;

    /**
     * 按数值id分页的数据读取器。id可以为时间类型或数字类型
     *
     * @param connection 数据库连接
     * @param sql 用于读取数据的sql语句,具体格式见{@link IdPageDataReader}的文档。
     *        如果sql为空，则认为此reader无数据，将会永远返回无数据
     * @param initId 一开始获取数据时，id的值
     * @param idColumnName 结果集中，表示id列的字段名
     * @param idParamName sql中，表示id的参数名
     * @param pageSizeParam 每次读取的大小
     * @param fromParam from参数
     * @param toParam to的参数
     */
    public IdPageDataReader(Connection connection, String sql, Object initId, String idColumnName, String idParamName,
            Param pageSizeParam, Param fromParam, Param toParam)
    {
        // The page size comes from pageSizeParam's value, which must be an Integer; the same Param
        // is also bound into the SQL.
        super(connection,(Integer)pageSizeParam.getValue(), sql);
        this.initId = initId;
        this.minId = getInitId();
        this.idColumnName = idColumnName;
        this.idParamName = idParamName;
        this.pageSizeParam = pageSizeParam;
        this.fromParam = fromParam;
        this.toParam = toParam;
    }

    @Override
    ResultSet loadResult(SqlStatement stat) throws SQLException
    {
        setStatParams(stat, minId, pageSize);
        return stat.executeQuery();
    }

    /**
     * 设置sql参数，子类通常应该先调用本实现的去设置好本reader自管理的参数
     * 
     * @param stat
     * @param minId
     * @param pageSize
     */
    protected void setStatParams(SqlStatement stat, Object minId, int pageSize) throws SQLException
    {
        if (first)
        {
            first = false;
            stat.setParameter(idParamName, initId);
        }
        else
        {
            stat.setParameter(idParamName, minId);
        }

        // Every Param is set on each call; a Param whose key is not in the SQL makes setParameter
        // throw, so from and to are passed as null when the SQL lacks them.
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
        // A null id leaves no position to continue from, so it stops reading; minId is updated
        // before processing, so it already points at this row if the processor throws.
        Object currentMinId = getCurrentId(vs);
        if (currentMinId == null)
        {
            throw new RuntimeException("Extracted currentid is null");
        }
        minId = currentMinId;
        super.readResult(vs, processor);
    }

    protected Object getInitId()
    {
        return initId;
    }

    protected Object getCurrentId(ValueSource vs) throws SQLException
    {
        // 按initId的类型读取当前行的id，未知类型按字符串读取
        Class<?> idClazz = initId.getClass();
        // The branch follows initId's exact runtime class, so initId must not be null, and a
        // subclass such as java.sql.Timestamp does not match Date.class and is read as a string.
        if (idClazz == String.class)
        {
            return vs.getString(idColumnName);
        }
        else if (idClazz == int.class || idClazz == Integer.class)
        {
            return vs.getInt(idColumnName);
        }
        else if (idClazz == long.class || idClazz == Long.class)
        {
            return vs.getLong(idColumnName);
        }
        else if (idClazz == Date.class)
        {
            return vs.getDate(idColumnName);
        }
        else
        {
            return vs.getString(idColumnName);
        }
    }

    @Override
    protected <E extends Exception> void handleError(E e) throws E
    {
        // Logs the position reached before rethrowing.
        logger.error("Read database error ," + reportCurrentInfo(), e);
        super.handleError(e);
    }

    @Override
    public String reportCurrentInfo()
    {
        return super.reportCurrentInfo() + ",current read from id[" + minId + "](inclusive)";
    }
}
