/*
 * Turns a SQL template into a JDBC PreparedStatement. The constructor splits the text once into
 * plain fragments and optional conditional blocks, and records every #name and @name it meets as a
 * settable key. Callers then set values with setParameter and call getStatement or executeQuery.
 * That call rebuilds the final SQL from the fragments using the current values, reuses a cached
 * PreparedStatement for identical SQL text, binds the #name values by position, and then clears
 * the values. Values must therefore be set again before each execution, and close releases every
 * cached statement.
 */
package cn.melneria.search.common.data;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 对{@link PreparedStatement}的包装类，sql中支持以下写法： <br>
 *     1 #name 表示{@link PreparedStatement}的参数，@name 表示直接把它的值替换到sql中
 *     2 $key{条件体} 表示一个可以缺省的条件，只有参数key的值不为null时才拼接条件体 <br>
 *     3 ${条件体} 同上，以条件体中的第一个参数作为判断的key
 *   条件体中仍然可以使用上面的参数写法. 例如：
 *  select * from product where 1 = 1 ${ and id = #id } $range{ and id &gt; #fromid and id &lt; #toid }
 * </pre>
 *
 */
public class SqlStatement
{
    private static Logger sqlLogger = LoggerFactory.getLogger(SqlStatement.class.getName() + ".sql");
    private static Logger paramLogger = LoggerFactory.getLogger(SqlStatement.class.getName() + ".param");

    private static final String PARAM_REPLACEHOLDER = "?";
    /**
     * Matches a parameter token, # or @ followed by word characters, so in "id=#id)" the token is
     * "#id" and stops at the bracket.
     */
    private static final Pattern paramPattern = Pattern.compile("[#@][\\d\\w]+");
    /**
     * Matches a conditional block: $, an optional key, then a body in braces that may not contain
     * a closing brace, so blocks cannot be nested.
     */
    private static final Pattern conditionPattern =  Pattern.compile("\\$[\\d\\w]*\\{[^\\}]+\\}");

    private Connection conn;
    /**
     * Values set since the last getStatement call; a key mapped to null counts as set for plain
     * fragments but disables a conditional block keyed on it.
     */
    private Map<String,Object> paramMap = new HashMap<String,Object>();
    /**
     * Parsed template in SQL order; each element is either a SqlFragment or a NullableFragment,
     * and appendFragment treats anything that is not a SqlFragment as a NullableFragment.
     */
    private List<Object> fragmentList = new ArrayList<Object>();
    /**
     * Prepared statements keyed by the final SQL text, so each combination of enabled blocks and @
     * substitutions is prepared once on conn and reused until close.
     */
    private Map<String,PreparedStatement> statCache = new HashMap<String,PreparedStatement>();
    /**
     * Every key setParameter accepts: the parameter names found in the template plus the condition
     * keys of its blocks, such as range in $range{...}.
     */
    private Set<String> maybeKeySet = new HashSet<String>();

    /**
     * Parses at once, so a conditional block with neither a key nor a parameter fails here with
     * IllegalArgumentException, before any statement is prepared.
     */
    public SqlStatement(String sqlStr, Connection conn)
    {
        this.conn = conn;
        parseSql(sqlStr);
    }

    /**
     * Needs a value for every key used outside a disabled block. Example: for "select * from
     * product where 1 = 1 ${ and id = #id }" with id set to 5, the block text " and id = ?" is
     * appended and 5 is bound at index 1; with id unset the block is dropped and nothing is bound.
     */
    public PreparedStatement  getStatement() throws SQLException
    {
        long start = System.currentTimeMillis();
        StringBuilder realSql = new StringBuilder();
        List<Object> params = new ArrayList<Object>();
        for (Object obj : fragmentList)
        {
            // Fragments are walked in template order, so the ? placeholders and the params list
            // stay aligned.
            appendFragment(obj, realSql, params);
        }

        String sqlKey = realSql.toString();
        // An identical SQL text gets the same PreparedStatement back; under JDBC, executing it
        // again closes any ResultSet still open from an earlier execution.
        PreparedStatement  realStat = statCache.get(sqlKey);
        if (null == realStat)
        {
            realStat = conn.prepareStatement(sqlKey);
            statCache.put(sqlKey, realStat);
        }

        sqlLogger.debug("Parsed statement=====[ {} ]====="  , realSql);
        logParam(params);
        // JDBC indices start at 1, so list position i binds parameter i + 1; a null value is still
        // bound, as SQL NULL typed OTHER.
        for (int i = 0; i < params.size(); i++)
        {
            Object param = params.get(i);
            if (param != null)
            {
                setParam(i + 1, param, realStat);
            }
            else
            {
                realStat.setNull(i + 1, Types.OTHER);
            }
        }

        // After this, the next call sees no values, so every needed key must be set again before
        // reuse, or appendFragment throws for the missing key.
        paramMap.clear();
        sqlLogger.debug("PreparedStatement generated in {} millseconds",  System.currentTimeMillis() - start);
        return realStat;
    }

    /**
     * 把参数列表以日志形式打印出来
     */
    private static void logParam(List<Object> params)
    {
        // The string is built only when debug logging is on for the .param logger.
        if (paramLogger.isDebugEnabled())
        {
            StringBuilder sb = new StringBuilder("Sql parameter ===== ");

            if (CollectionUtils.isEmpty(params))
            {
                sb.append("[]");
            }
            else
            {
                sb.append("[");
                // Dates print as year-month-day hour:minute:second; a new formatter is made on
                // each call, so none is shared between threads.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                for (int i = 0; i < params.size(); i++)
                {
                    Object v = params.get(i);
                    if (v instanceof Date)
                    {
                        sb.append(sdf.format((Date) v));
                    }
                    else
                    {
                        // A null value prints as the text null.
                        sb.append(v);
                    }

                    if (i != params.size() - 1)
                    {
                        sb.append(" , ");
                    }
                }
                sb.append("]");
            }
            sb.append(" =====");
            paramLogger.debug(sb.toString());
        }
    }

    public ResultSet executeQuery() throws SQLException
    {
        return getStatement().executeQuery();
    }

    /**
     * Only keys gathered while parsing are accepted, so a mistyped name fails immediately; the
     * value replaces any earlier one until the next getStatement clears it.
     */
    public void setParameter(String key, Object value)
    {
        if (!maybeKeySet.contains(key))
        {
            throw new IllegalArgumentException("Invalid key " + key + ",avalible key set is:" + maybeKeySet);
        }
        paramMap.put(key, value);
    }

    public void setParameter(Param param)
    {
        setParameter(param.getKey(), param.getValue());
    }

    /**
     * 把一个sql片段按当前参数拼接到realSql中，并把需要绑定的参数值加入params列表
     */
    private void appendFragment(Object obj,StringBuilder realSql,List<Object> params)
    {
        if (obj instanceof SqlFragment)
        {
            SqlFragment sqlFragment = (SqlFragment)obj;
            String fragSql = sqlFragment.sql;

            if (CollectionUtils.isNotEmpty(sqlFragment.paramKeys))
            {
                for (SqlParam param : sqlFragment.paramKeys)
                {
                    // A key used by an enabled fragment must have been set, even if only to null,
                    // or building the SQL fails.
                    if(!paramMap.containsKey(param.key))
	                      throw new IllegalArgumentException("Can't found a sql parameter which named '" + param.key + "'");

                    if (param.directReplace)
                    {
                        // Every occurrence of the original "@name", and not of a longer name it
                        // begins, is replaced with String.valueOf of the value, so a null value
                        // becomes the text null.
                        fragSql = fragSql.replaceAll(Pattern.quote(param.orginalExp) + "(?![\\d\\w])" , Matcher.quoteReplacement(String.valueOf(paramMap.get(param.key))));
                    }
                    else
                    {
                        // # values are queued in encounter order, matching the ? that parseParams
                        // wrote for each.
                        params.add(paramMap.get(param.key));
                    }
                }
            }
            realSql.append(fragSql);
        }
        else
        {
            NullableFragment nf = (NullableFragment)obj;
            // A block is included only when its key maps to a non-null value; a missing key and a
            // null value both drop it silently, together with every parameter inside it.
            Object jude = paramMap.get(nf.notEmptyKey);
            if (jude != null)
            {
                appendFragment(nf.fragment,realSql,params);
            }
        }
    }

    /**
     * 把一个sql字符串解析成{@link SqlFragment}和{@link NullableFragment}对象的列表
     */
    private void parseSql(String sqlStr)
    {
        // Example: "a #x $k{ and b = #y } c" yields the plain fragment "a ? " with key x, then a
        // block on k with body " and b = ?", then the plain fragment " c".
        Matcher m = conditionPattern.matcher(sqlStr);

        int startIdx = 0;
        int endIdx = 0;
        StringBuilder realSql = new StringBuilder();
        while (m.find())
        {
            endIdx = m.start();
            // Text before each block becomes its own plain fragment; it is empty when blocks are
            // adjacent or the template starts with one.
            String sub = sqlStr.substring(startIdx,endIdx);
            fragmentList.add(parseParams(sub));
            parseNullableFragment(m.group(), realSql);
            startIdx = m.end();
        }

        // Text after the last block, or the whole template when there is no block, forms the last
        // fragment.
        if (startIdx < sqlStr.length())
        {
            fragmentList.add(parseParams(sqlStr.substring(startIdx)));
        }
    }

    /**
     * 解析sql中的参数位置
     * 
     * @param sql 需要解析的sql
     * @return 解析得到的sql片段，其中#参数已替换为占位符
     */
    private SqlFragment parseParams(String sql)
    {
        StringBuilder realSql = new StringBuilder();
        List<SqlParam> paramList = new ArrayList<SqlParam>();

        Matcher subMatcher = paramPattern.matcher(sql);
        int start = 0; 
        int end= 0;
        while (subMatcher.find())
        {
            SqlParam param = new SqlParam();
            end = subMatcher.start();

            realSql.append(sql.subSequence(start, end));
            String key = subMatcher.group();

            param.orginalExp = key;
            param.directReplace = key.charAt(0) == '@';
            key = key.substring(1);
            param.key = key;
            paramList.add(param);
            maybeKeySet.add(key);
            // # tokens become ?, while @ tokens stay in the text so appendFragment can replace
            // them with their value when building; both kinds are recorded in order and become
            // valid keys.
            if (param.directReplace)
            {
                realSql.append(param.orginalExp);
            }
            else
            {
                realSql.append(PARAM_REPLACEHOLDER);
            }
            start = subMatcher.end();
        }

        if (start <= sql.length() - 1)
        {
            realSql.append(sql.substring(start));
        }
        return new SqlFragment(realSql.toString(),paramList);
    }

    /**
     * 解析一个可缺省的条件，格式为 $key{条件体} 或 ${条件体}，后者以条件体中的第一个参数作为判断的key
     *
     * @param condition 匹配到的条件表达式
     * @param realSql
     * @return 总是返回true
     */
    private boolean parseNullableFragment(String condition,StringBuilder realSql)
    {
        String notEmptyKey = null;
        int keyStart = condition.indexOf('$');
        int keyEnd = condition.indexOf('{');
        // For "$range{ and id > #fromid }" the key is "range"; for "${ and id = #id }" nothing
        // lies between $ and {, so the key stays null here.
        if (keyEnd > keyStart + 1)
        {
            notEmptyKey = condition.substring(keyStart + 1, keyEnd).trim();
        }

        // Cuts off the opening brace and the closing brace, which the pattern guarantees is the
        // last character.
        condition = condition.substring(keyEnd + 1, condition.length() - 1);

        SqlFragment fragment = parseParams(condition);
        // Without an explicit key the block's first parameter decides, whether # or @; a block
        // with neither fails parsing.
        if (StringUtils.isEmpty(notEmptyKey))
        {
            if (CollectionUtils.isEmpty(fragment.paramKeys))
            {
                throw new IllegalArgumentException(
                        "Can't parse a nullable fragment without one not empty key or any parameter keys");
            }
            notEmptyKey = fragment.paramKeys.get(0).key;
        }

        // The condition key becomes settable even when it appears nowhere else in the SQL.
        maybeKeySet.add(notEmptyKey);
        fragmentList.add(new NullableFragment(notEmptyKey,fragment));
        return true;
    }

    /**
     * Closes every cached statement through DBTools and empties the cache; conn is not closed
     * here, and a later getStatement prepares statements again on it.
     */
    public void close()
    {
        for (PreparedStatement stat : statCache.values())
        {
            DBTools.closeStatement(stat);
        }
        statCache.clear();
    }

    /**
     * 内部类，表示一个sql的最小片段，在内部方式下，它是不允许有条件的。
     */
    private class SqlFragment
    {
        /**
         * Text with # tokens already turned into ? and @ tokens still in place.
         */
        private String sql;
        /**
         * Parameters in order of appearance; the binding order in appendFragment depends on it.
         */
        private List<SqlParam> paramKeys;

        public SqlFragment(String conditionSql, List<SqlParam> paramKeys)
        {
            this.sql = conditionSql;
            this.paramKeys = paramKeys;
        }
    }

    /**
     * 内部类，sql的参数封装对象
     * @see SqlFragment
     */
    private class SqlParam
    {
        private boolean directReplace;
        private String key;
        /**
         * The token as written, sign included, used to find @ tokens to replace.
         */
        private String orginalExp;
    }

    /**
     * 内部类，带条件的sql片段
     * @see SqlFragment
     */
    private class NullableFragment
    {
        /**
         * Key whose non-null value enables the block.
         */
        private String notEmptyKey;
        private SqlFragment fragment;

        public NullableFragment(String notEmptyKey, SqlFragment fragment)
        {
            this.notEmptyKey = notEmptyKey;
            this.fragment = fragment;
        }
    }

    /**
     * Passes an explicit SQL type chosen from the value's Java class.
     */
    private static void setParam(int index,Object value,PreparedStatement stat) throws SQLException
    {
        stat.setObject(index, value, getSqlType(value));
    }

    /**
     * java.sql.Date and Timestamp are checked before java.util.Date, which both extend, so
     * java.sql.Date maps to DATE; a plain java.util.Date maps to TIMESTAMP and keeps its time of
     * day. Classes not listed, such as Boolean, get Types.OTHER.
     */
    private static final int getSqlType(Object value)
    {
        if (value instanceof Character)
        {
            return Types.CHAR;
        }
        else if (value instanceof String)
        {
            return Types.VARCHAR;
        }
        else if (value instanceof Integer)
        {
            return Types.INTEGER;
        }
        else if (value instanceof Long)
        {
            return Types.BIGINT;
        }
        else if (value instanceof Short)
        {
            return Types.SMALLINT;
        }
        else if (value instanceof Double)
        {
            return Types.DOUBLE;
        }
        else if (value instanceof Float)
        {
            return Types.FLOAT;
        }
        else if (value instanceof Byte)
        {
            return Types.TINYINT;
        }
        else if (value instanceof BigDecimal)
        {
            return Types.DECIMAL;
        }
        else if (value instanceof Timestamp)
        {
            return Types.TIMESTAMP;
        }
        else if (value instanceof java.sql.Date)
        {
            return Types.DATE;
        }
        else if (value instanceof Date)
        {
            return Types.TIMESTAMP;
        }
        return Types.OTHER;
    }
}
