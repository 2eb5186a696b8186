/*
 * Reads pages of rows through a GeliDao, using a SqlPageBuilder to turn the base SQL, page number
 * and page size into a paged query. The rows come back as maps wrapped in an ObjectValueSource,
 * which DataIterateReader iterates. A new page is requested only while the previous one was full,
 * and reading ends at the first empty or short page.
 */
package cn.melneria.search.common.data.reader;

import cn.melneria.search.common.data.value.ObjectValueSource;
import cn.melneria.search.common.data.value.ValueSource;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.gelivable.dao.GeliDao;
import org.gelivable.dao.GeliMapRowMapper;
import org.gelivable.dao.SqlPageBuilder;

public class GeliReader extends DataIterateReader
{
    private GeliDao dao;

    private int pageSize;

    /**
     * Next page to request, starting at 1; advanced only after a non-empty page.
     */
    private int pageNo = 1;

    private SqlPageBuilder builder;

    private String sql;

    private Object[] params;

    public GeliReader(GeliDao dao, SqlPageBuilder builder, int pageSize)
    {
        this.dao = dao;
        this.builder = builder;
        this.pageSize = pageSize;

    }

    public GeliReader(GeliDao dao, SqlPageBuilder builder, int pageSize, String sql, Object... params)
    {
        this.dao = dao;
        this.builder = builder;
        this.pageSize = pageSize;
        this.sql = sql;
        this.params = params;
    }

    @Override
    protected ValueSource readValueSource() throws Exception
    {
        // With pageSize 50: page 1 returns 50 rows, so page 2 is built; page 2 returns 20, so the
        // next call returns null and reading ends.
        if (isFirstRead() || getLastReadCount() >= pageSize)
        {
            String sql = getSql();
            // A null SQL ends reading before any query; the constructor without SQL leaves it null
            // unless getSql is overridden.
            if (sql == null)
            {
                return null;
            }
            sql = builder.buildPageSql(sql, pageNo, pageSize);
            List<?> result = readObjects(dao, sql, getParams());
            if (CollectionUtils.isNotEmpty(result))
            {
                pageNo++;
                return new ObjectValueSource(result);
            }
            // An empty page ends reading without advancing pageNo.
            return null;
        }
        else
        {
            return null;
        }
    }

    protected List<Map<String,Object>> readObjects(GeliDao dao, String sql, Object... params)
    {
        return dao.getJdbcTemplate().query(sql, params, new GeliMapRowMapper());
    }

    @Override
    public String reportCurrentInfo()
    {
        return "GeliReader[pageSize=" + pageSize + ",pageNo=" + pageNo + ",last read rows=" + getLastReadCount() + "]";
    }

    @Override
    public void close()
    {
    }

    protected Object[] getParams()
    {
        return params;
    }

    protected String getSql()
    {
        return sql;
    }

    @Override
    public String toString()
    {
        return reportCurrentInfo();
    }
}
