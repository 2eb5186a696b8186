/*
 * Declares the queries for search-word records: each method takes a map of query parameters and
 * returns a list of records, a total count, week or month lists of BigDecimal maps, or records
 * matched by a list of values.
 */
package cn.melneria.search.ks.admin.dao;

import cn.melneria.search.ks.admin.entity.SearchWord;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public interface SearchWordDao {
	public List<SearchWord> querySearchWordForList(Map<String, Object> params);
	public int getSearchWordTotal(Map<String, Object> params);
	public List<Map<String, BigDecimal>> querySearchWordForWeekFastList(Map<String, Object> params);
	public List<Map<String, BigDecimal>> querySearchWordForMonthFastList(Map<String, Object> params);
	public List<SearchWord> querySearchWordForListToIn(Map<String,Object> params);
}
