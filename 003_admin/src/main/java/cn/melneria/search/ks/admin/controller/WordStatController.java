/*
 * Serves the admin pages for search-keyword statistics kept in a Solr index whose name comes from
 * the config key logIndexName. Each handler first sets the shared page attributes through
 * IndexController, then builds a Tree of filter nodes, wraps it in a SolrQueryExt and runs it
 * through the shared SearchFrame searcher. The returned documents become SearchWord objects
 * through transformWord and transformSingleWord, go onto the request, and the handler returns a
 * view name. stat.do builds filters and sort order from request parameters, with resolveSort
 * choosing the sort keys. hotest.do picks fixed filters by type, and fastest.do runs a week query
 * and a month query and ranks words by how their positions differ.
 */
package cn.melneria.search.ks.admin.controller;

import cn.melneria.search.common.SearchFrame;
import cn.melneria.search.common.SolrSearcher;
import cn.melneria.search.common.query.SolrQueryExt;
import cn.melneria.search.common.query.SolrQueryResult;
import cn.melneria.search.common.query.elements.Range;
import cn.melneria.search.common.query.elements.TextQuery;
import cn.melneria.search.common.query.elements.Tree;
import cn.melneria.search.common.util.Config;
import cn.melneria.search.common.util.QueryUtil;
import cn.melneria.search.ks.admin.entity.SearchWord;
import cn.melneria.search.ks.admin.util.DateUtil;
import cn.melneria.search.ks.admin.util.Pager;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping(value="/admin/wordStat")
public class WordStatController {
	/**
	 * Appended to a yyyy-MM-dd string to make the first and last second of that day as Solr date
	 * strings, so a Range over them covers the whole day.
	 */
	private static final String DAY_START_POSFIX = "T00:00:00Z";
	private static final String DAY_END_POSFIX = "T23:59:59Z";
	/**
	 * Seconds per day (86400); read only by main, which computes the same day number as the
	 * YESTERDAY function sort.
	 */
	private static final int DAY_SECONDS = 60 * 60 * 24;
	
	/** 定义排序字段枚举 */
	private enum SortEnum{
		TOTAL("totalNum"),
		YEAR("yearSearchNum"),
		MONTH("monthSearchNum"),
		WEEK("weekSearchNum"),
		YESTERDAY("yesterdaySearchNum"),
		UPATE_DATE("updateDate");
		private String sortField;
		private SortEnum(String sortField){
			this.sortField = sortField;
		}
		public String getSortField() {
			return sortField;
		}
	}
	/**
	 * Filled once by the static block, keyed by each constant's field name, so a request value
	 * such as weekSearchNum finds WEEK; any other value gets null, which resolveSort replaces with
	 * YESTERDAY.
	 */
	private static Map<String, SortEnum> sortMap = new HashMap<String, SortEnum>();
	static{
		for( int i = 0; i < SortEnum.values().length; i++ ){
			sortMap.put(SortEnum.values()[i].getSortField(), SortEnum.values()[i]);
		}
	}
	
	/**
	 * 统计
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException 
	 */
	@RequestMapping(value="stat.do")
	public String getStats(HttpServletRequest request, HttpServletResponse response, 
			@RequestParam(required=false)String channel, @RequestParam(required=false)String partialWords, @RequestParam(defaultValue="yesterdaySearchNum", required=false)String sortField,
			@RequestParam(defaultValue="desc", required=false)String ascOrDesc, @RequestParam(defaultValue="yesterday_num", required=false)String timeRange,
			@RequestParam(defaultValue="1", required=false)Integer pageNo, @RequestParam(defaultValue="25", required=false)Integer pageSize, 
			@RequestParam(defaultValue="false", required=false)boolean onlyNoResult, 
			@RequestParam(defaultValue="true", required=false)boolean requestFirstTime) throws IOException{
		IndexController.setBasePath(request);
		request.setAttribute("childmenu", 1);
		IndexController.setAppNameList(request);
		IndexController.getWhichSite(request);
		request.setAttribute("showmenu", 1);
		long start = System.currentTimeMillis();
		SolrQueryExt sq = new SolrQueryExt();
		Tree queryTree = new Tree();
		// On the first request no query runs: the view gets only requestFirstTime, spendTime and
		// pageBaseUrl, and no pager.
		if(!requestFirstTime){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			if(StringUtils.isNotBlank(channel))
				queryTree.addNode(new TextQuery("app", channel));
			// With partial words the query also asks for highlighting on key4Search. The html
			// encoder escapes the stored text, so only the em tags act as markup when
			// transformSingleWord shows the snippet.
			if(StringUtils.isNotBlank(partialWords)){
				queryTree.addNode(new TextQuery("key4Search", partialWords));	// TODO 局不局限于使用 solr 内置的搜索分词
				sq.setHighlight(true);
				sq.setHighlightSimplePre("<em style=\"color:red\">");
				sq.setHighlightSimplePost("</em>");
				sq.addHighlightField("key4Search");
				sq.set("hl.encoder", "html");
			}
			if(onlyNoResult)
				queryTree.addNode(new TextQuery("lastResultRet", "0"));
			String fromTime = null;
			String toTime = null;
			// Each known timeRange sets both bounds. An unknown value leaves both null, so no
			// updateDate filter is added and every date matches.
			if(timeRange.equals("week_num")){
				fromTime = sdf.format(DateUtil.getFirstDayOfThisWeek()) + DAY_START_POSFIX;
				toTime = sdf.format(DateUtil.getLastDayOfThisWeek()) + DAY_END_POSFIX;
			}else if(timeRange.equals("month_num")){
				fromTime = sdf.format(DateUtil.getFirstDayOfThisMonth()) + DAY_START_POSFIX;
				toTime = sdf.format(DateUtil.getLastDayOfThisMonth()) + DAY_END_POSFIX;
			}else if(timeRange.equals("year_num")){
				fromTime = sdf.format(DateUtil.getFirstDayOfThisYear()) + DAY_START_POSFIX;
				toTime = sdf.format(DateUtil.getLastDayOfThisYear()) + DAY_END_POSFIX;
			}else if(timeRange.equals("yesterday_num")){
				String yesterdayStr = sdf.format(DateUtil.getYesterday());
				fromTime = yesterdayStr + DAY_START_POSFIX;
				toTime = yesterdayStr + DAY_END_POSFIX;
			}
			if(fromTime != null || toTime != null){
				queryTree.addNode(new Range("updateDate", fromTime, toTime));
			}
			
			sq.setQuery(queryTree);
			SortEnum sort = resolveSort(sortField, ascOrDesc, sq);
			sq.setFields("keyword", "key4Search", "app", "lastResultRet", "yearSearchNum", "yesterdaySearchNum", "weekSearchNum", "monthSearchNum", "totalNum", "updateDate");
			sq.setDefaultOperator(SolrQueryExt.Ope.AND);
			// Start row for a 1-based page number; for example page 3 of 25 starts at row 50.
			int offset = (pageNo - 1) * pageSize;
			sq.setStart(offset);
			sq.setRows(pageSize);
			SolrQueryResult result = SearchFrame.get().getSearcher().searchAs(Config.getDefaultConfig().require("logIndexName"), sq);
			Pager<SearchWord> pager = new Pager<SearchWord>();
			pager.setResultList(transformWord(result));
			pager.setTotal((int)result.getTotal());
			pager.setPageNo(pageNo);
			pager.setPageSize(pageSize);
			request.setAttribute("pager", pager);
			
			request.setAttribute("channel", channel);
			request.setAttribute("partialWords", partialWords);
			request.setAttribute("timeRange", timeRange);
			request.setAttribute("sortField", sort.getSortField());
			request.setAttribute("ascOrDesc", ascOrDesc);
			request.setAttribute("requestFirstTime", requestFirstTime);
			request.setAttribute("onlyNoResult", onlyNoResult);
		}
		request.setAttribute("requestFirstTime", requestFirstTime);
		// Elapsed milliseconds formatted with the default locale's number grouping, so 1234 may
		// show as 1,234.
		request.setAttribute("spendTime", DecimalFormat.getInstance().format(System.currentTimeMillis() - start));
		// Carries every filter except pageNo and pageSize, so a link built from pageBaseUrl keeps
		// the same search.
		String params = "channel=" + channel + "&partialWords=" + partialWords + "&sortField=" + sortField + "&ascOrDesc=" + ascOrDesc + "&timeRange=" + timeRange + "&requestFirstTime=" + requestFirstTime + "&onlyNoResult=" + onlyNoResult;
		request.setAttribute("pageBaseUrl", request.getAttribute("basePath") + "/admin/wordStat/stat.do?" + params);
		return "wordStat/stat";
	}
	
	/**
	 * 转换
	 * @param result
	 * @return
	 */
	private static List<SearchWord> transformWord(SolrQueryResult result){
		// An empty result gives an empty immutable list rather than null.
		if(QueryUtil.isEmpty(result))
			return Collections.emptyList();
		List<SearchWord> words = new ArrayList<SearchWord>(result.getDocuments().size());
		// Highlight snippets come keyed by document id, and transformSingleWord looks each one up
		// by the document's keyword value.
		Map<String,Map<String,List<String>>> hMap = result.getSource().getHighlighting();
		for(Map<String,Object> map : result.getDocuments()){
			words.add(transformSingleWord(map, hMap));
		}
		return words;
	}
	
	/**
	 * Copies the stored fields into a SearchWord; a field missing from the document gives null to
	 * its setter. The shown value is the first highlighted key4Search snippet when hMap holds an
	 * entry for this keyword; otherwise it is the raw key4Search. Callers that pass a null hMap
	 * always get the raw text.
	 */
	private static SearchWord transformSingleWord(Map<String,Object> map, Map<String,Map<String,List<String>>> hMap){
		SearchWord word = new SearchWord();
		word.setApp((String)map.get("app"));
		word.setLastSearchCount((Integer)map.get("lastResultRet"));
		word.setWeekCount((Integer)map.get("weekSearchNum"));
		word.setMonthCount((Integer)map.get("monthSearchNum"));
		word.setYearCount((Integer)map.get("yearSearchNum"));
		word.setYesterdayCount((Integer)map.get("yesterdaySearchNum"));
		word.setTotalCount((Integer)map.get("totalNum"));
		word.setUpdateTime((Date) map.get("updateDate"));
		String value = (String)map.get("key4Search");
		if(MapUtils.isNotEmpty(hMap)){
			Map<String,List<String>> fieldHMap = hMap.get(map.get("keyword"));
			if(MapUtils.isNotEmpty(fieldHMap)){
				value = fieldHMap.get("key4Search").get(0);
			}
		}
		word.setValue(value);
		return word;
	}
	
	/**
	 * 向 solrQuery 对象中追加排序字段
	 * @param sortField
	 * @param ascOrDesc
	 * @param sq
	 * @return
	 */
	private SortEnum resolveSort(String sortField, String ascOrDesc, SolrQueryExt sq){
		// A missing or unknown sortField falls back to sorting by yesterday's count.
		SortEnum sort = sortMap.get(sortField);
		if(sort == null)
			sort = SortEnum.YESTERDAY;
		// 针对按周/月/年排序时，先按年排序
		switch (sort) {
			case WEEK:
				sq.addSort("year", SolrQuery.ORDER.desc);	// 先按年排序
				sq.addSort("week", SolrQuery.ORDER.desc);
				break;
			case MONTH:
				sq.addSort("year", SolrQuery.ORDER.desc);
				sq.addSort("month", SolrQuery.ORDER.desc);
				break;
			case YEAR:
				sq.addSort("year", SolrQuery.ORDER.desc);
				break;
			case YESTERDAY:
				// FIXME 这里依然存在坑爹的问题，没有考虑到具体到时分秒
				sq.addSort("ceil(div(div(ms(updateDate),1000),86400))", SolrQuery.ORDER.desc);
			default:
				break;
		}
		// Any ascOrDesc other than asc, in any letter case, sorts descending.
		SolrQuery.ORDER order = SolrQuery.ORDER.desc;
		if("asc".equalsIgnoreCase(ascOrDesc))
			order = SolrQuery.ORDER.asc;
		// Added last, so the chosen field is the lowest-priority sort key after any period keys
		// above.
		sq.addSort(sort.getSortField(), order);
		return sort;
	}
	
	/**
	 * 查询最热搜索词 
	 * @param request
	 * @param response
	 * @param type
	 * @param pageNo
	 * @param pageSize
	 * @return
	 * @throws IOException 
	 */
	@RequestMapping(value="/hotest.do")
	public String getHotestStat(HttpServletRequest request, HttpServletResponse response, 
			@RequestParam(required=false)String type, @RequestParam(required=false, defaultValue="1")int pageNo, 
			@RequestParam(required=false, defaultValue="25")int pageSize, @RequestParam(required=false)Integer total) throws IOException{
		request.setAttribute("showmenu", 1);
		IndexController.setAppNameList(request);
		IndexController.getWhichSite(request);
		IndexController.setBasePath(request);
		String menuItemName = "";
		String from = null;
		String to = null;
		String order = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Tree queryTree = new Tree();
		// A missing or any other type leaves the date filter off and the sort order null.
		if("week".equals(type)){
			// The childmenu number tells the shared menu which item to mark.
			request.setAttribute("childmenu", 2);
			menuItemName = "『周』热搜词";
			from = sdf.format(DateUtil.getFirstDayOfThisWeek()) + DAY_START_POSFIX;
			to = sdf.format(DateUtil.getLastDayOfThisWeek()) + DAY_END_POSFIX;
			order = "year desc,week desc,weekSearchNum desc";
			// Keeps only words counted at least 50 times this week; the Range has no upper bound.
			queryTree.addNode(new Range("weekSearchNum", 50, null));
		}else if("month".equals(type)){
			request.setAttribute("childmenu", 3);
			menuItemName = "『月』热搜词";
			from = sdf.format(DateUtil.getFirstDayOfThisMonth()) + DAY_START_POSFIX;
			to = sdf.format(DateUtil.getLastDayOfThisMonth()) + DAY_END_POSFIX;
			order = "year desc,month desc,monthSearchNum desc";
			queryTree.addNode(new Range("monthSearchNum", 50, null));
		}else if("lastSearchNoResult".equals(type)){
			request.setAttribute("childmenu", 5);
			menuItemName = "热搜词，最后一次搜没结果";
			from = sdf.format(DateUtil.getFirstDayOfThisWeek()) + DAY_START_POSFIX;
			to = sdf.format(DateUtil.getLastDayOfThisWeek()) + DAY_END_POSFIX;
			order = "year desc,week desc,weekSearchNum desc";
			queryTree.addNode(new TextQuery("lastResultRet", "0"));
		}
		SolrQueryExt sq = new SolrQueryExt();
		if( from != null || to != null )
			queryTree.addNode(new Range("updateDate", from, to));
		sq.setQuery(queryTree);
		// The sort goes in as a raw Solr sort string; when type matched nothing, order is null.
		sq.set("sort", order);
		sq.setStart((pageNo - 1) * pageSize);
		sq.setRows(pageSize);
		// The keyword field is not fetched and no highlighting is asked for, so every SearchWord
		// here shows the raw key4Search text.
		sq.setFields("key4Search", "app", "lastResultRet", "yearSearchNum", "yesterdaySearchNum", "weekSearchNum", "monthSearchNum", "totalNum", "updateDate");
		SolrQueryResult result = SearchFrame.get().getSearcher().searchAs(Config.getDefaultConfig().require("logIndexName"), sq);
		Pager<SearchWord> pager = new Pager<SearchWord>();
		pager.setResultList(transformWord(result));
		pager.setTotal((int)result.getTotal());
		pager.setPageNo(pageNo);
		pager.setPageSize(pageSize);
		request.setAttribute("pager", pager);
		request.setAttribute("menuItemName", menuItemName);
		return "wordStat/hotest";
	}
	
	/**
	 * 热搜-升温最快
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 */
	@RequestMapping(value="/fastest.do")
	public String getRisingFastestStat(HttpServletRequest request, HttpServletResponse response) throws IOException{
		request.setAttribute("showmenu", 1);
		
		request.setAttribute("childmenu", 4);
		IndexController.setAppNameList(request);
		IndexController.getWhichSite(request);
		IndexController.setBasePath(request);
		// The calendar uses the JVM default time zone and locale; WEEK_OF_YEAR depends on the
		// locale's first day of week, and Calendar.MONTH counts January as 0.
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int week = calendar.get(Calendar.WEEK_OF_YEAR);
		Tree weekTree = new Tree();
		weekTree.addNode(new TextQuery("year", String.valueOf(year)));
		weekTree.addNode(new TextQuery("week", String.valueOf(week)));
		weekTree.addNode(new Range("weekSearchNum", 50, null));
		SolrQueryExt sq = new SolrQueryExt();
		sq.setQuery(weekTree);
		// The same query object serves both searches, so the 100-row limit and the field list also
		// apply to the month query; only its query and sort are replaced.
		sq.setRows(100);
		sq.setFields("keyword", "key4Search", "app", "lastResultRet", "yearSearchNum", "yesterdaySearchNum", "weekSearchNum", "monthSearchNum", "totalNum", "updateDate");
		sq.set("sort", "weekSearchNum desc");	// 本周
		SolrSearcher searcher = SearchFrame.get().getSearcher();
		String index = Config.getDefaultConfig().require("logIndexName");
		SolrQueryResult weekResult = searcher.searchAs(index, sq);
		Tree monthTree = new Tree();
		monthTree.addNode(new TextQuery("year", String.valueOf(year)));
		monthTree.addNode(new TextQuery("month", String.valueOf(month)));
		monthTree.addNode(new Range("monthSearchNum", 50, null));
		sq.set("sort", "monthSearchNum desc");	// 本月
		sq.setQuery(monthTree);
		SolrQueryResult monthResult = searcher.searchAs(index, sq);
		
		// Attributes are set only when both queries return documents; otherwise the view gets no
		// result lists.
		this.setRisingFastestData(weekResult, monthResult, request);
		
		return "wordStat/risingFastest";
	}
	
	/**
	 * 将查询结果转换成升温最快的列表数据
	 * @param weekResult
	 * @param monthResult
	 * @param req
	 */
	private void setRisingFastestData(SolrQueryResult weekResult, SolrQueryResult monthResult, HttpServletRequest req){
		// With either list empty there is nothing to compare, so no attributes are set.
		if( QueryUtil.isEmpty(weekResult) || QueryUtil.isEmpty(monthResult) )
			return;
		int i = 0;
		// Insertion order keeps each word in its week rank order, which the stable sort below
		// preserves for equal keys.
		Map<Object, Map<String,Object>> weekSeqMap = new LinkedHashMap<Object, Map<String,Object>>();
		for(Map<String,Object> map : weekResult.getDocuments()){
			// seq is the 1-based rank written into the document map itself; if a keyword repeats,
			// the later document replaces the earlier one in the map.
			map.put("seq", ++i);
			weekSeqMap.put(map.get("keyword"), map);
		}
		i = 0;
		Map<Object, Map<String,Object>> monthSeqMap = new HashMap<Object, Map<String,Object>>();
		for(Map<String,Object> map : monthResult.getDocuments()){
			map.put("seq", ++i);
			monthSeqMap.put(map.get("keyword"), map);
		}
		// Ascending key order puts the fastest risers first in both the list and the map's entries;
		// words of the same key keep their week order.
		List<Map.Entry<Integer, SearchWord>> result = new ArrayList<Map.Entry<Integer, SearchWord>>();
		for( Map.Entry<Object, Map<String,Object>> e : weekSeqMap.entrySet() ){
			Map<String,Object> monthData = monthSeqMap.get(e.getKey());
			// With no month rank, 50 stands in for it; for example, week rank 3 gives key -47.
			if(monthData == null){	// 月统计中没有该词时，按月排名 50 计算
				result.add(new SimpleEntry<Integer, SearchWord>((Integer)e.getValue().get("seq") - 50, transformSingleWord(e.getValue(), null)));
				continue;
			}
			// The key is week rank minus month rank, so a smaller key means the word climbed more.
			// For example, week 3 and month 10 gives -7.
			result.add(new SimpleEntry<Integer, SearchWord>((Integer)e.getValue().get("seq") - (Integer)monthData.get("seq"), transformSingleWord(e.getValue(), null)));
		}
		// Collections.sort is stable, so equal keys keep the week order from the LinkedHashMap.
		Collections.sort(result, Map.Entry.<Integer, SearchWord>comparingByKey());
		List<SearchWord> resultList = new ArrayList<SearchWord>(result.size());
		for(Map.Entry<Integer, SearchWord> word : result){
			resultList.add(word.getValue());
		}
		// result holds the ordered SearchWords, and map holds the same order with each
		// rank-difference key.
		req.setAttribute("result", resultList);
		req.setAttribute("map", result);
	}
	
	/**
	 * Prints values for checking the day-number computation. One timestamp is parsed in UTC and in
	 * the default zone to show the offset; day numbers are taken with ceil(ms / 1000 /
	 * DAY_SECONDS) as in the YESTERDAY sort; and an epoch-ms value is formatted back in UTC.
	 */
	public static void main(String[] args) throws Exception{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		System.out.println(sdf.parse("2014-09-23T23:59:58Z").getTime());
		System.out.println(sdf1.parse("2014-09-23T23:59:58Z").getTime());	// 本地时区解析
		// The division runs in float, and Math.ceil then rounds up to the whole day number.
		System.out.println(Math.ceil(sdf.parse("2014-09-23T23:59:58Z").getTime() / 1000f / DAY_SECONDS));
		System.out.println(Math.ceil(sdf.parse("2014-09-23T00:09:22Z").getTime() / 1000f / DAY_SECONDS));
		System.out.println(sdf.parse("1970-01-01T00:00:00Z").getTime());
		
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(1410882339000l);
		System.out.println(sdf.format(c.getTime()));
	}
}
