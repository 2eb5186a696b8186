/*
 * Turns a stream of search logs into one index document per distinct log entry, with how often it
 * occurred. On the first nextAddData call, readFromIo groups every log from the LogIO, or only
 * those for the given date, and counts them. Later calls hand out the counted groups one by one
 * through log2Data. That method normalizes the keyword and can add spelling fields for
 * suggestions.
 */
package cn.melneria.search.ks.admin.index;

import cn.melneria.search.common.BaseIndexRunner;
import cn.melneria.search.common.IndexDataSource;
import cn.melneria.search.common.IndexException;
import cn.melneria.search.common.indexwriter.HttpIndexWriter;
import cn.melneria.search.common.log.GroupCounter;
import cn.melneria.search.common.log.GroupCounter.Item;
import cn.melneria.search.common.log.LogIO;
import cn.melneria.search.common.log.SearchLog;
import cn.melneria.search.common.log.SearchLogHelper;
import cn.melneria.search.common.log.SearchLogReader;
import cn.melneria.search.common.util.Cn2Spell;
import cn.melneria.search.common.util.Config;
import cn.melneria.search.common.util.DataUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public class SearchLogDataSource implements IndexDataSource {

	private LogIO logIo;
	private Date date;
	/**
	 * Filled once by readFromIo, and set to null when the items run out or the source is closed.
	 */
	private List<Item> logItems;
	private int index = 0;
	/**
	 * Set in finally, so a read that failed is not tried again and later calls just return null.
	 */
	private boolean isReaded = false;

	public SearchLogDataSource(LogIO logIO) {
		logIo = logIO;
	}

	public SearchLogDataSource(LogIO logIO, Date date) {
		this(logIO);
		this.date = date;
	}

	/**
	 * Each call returns the next group. When index reaches the size, the list is dropped; since
	 * isReaded stays true, every later call returns null.
	 */
	public Map<String, Object> nextAddData() throws IndexException,InterruptedException {
		readFromIo();
		if (CollectionUtils.isEmpty(logItems)) {
			return null;
		}

		if (index >= logItems.size()) {
			logItems = null;
			return null;
		}
		Item item = logItems.get(index);
		SearchLog log = item.getKey();
		index++;
		return log2Data(log, item.getCount());
	}

	/**
	 * The keyword is trimmed and lowercased, and runs of whitespace are collapsed. For example, if
	 * replaceSpeChar leaves it unchanged, " Foo   Bar " becomes "foo bar", with length 7. The
	 * document key joins app and keyword, so the same words in two apps give two documents.
	 */
	private static Map<String, Object> log2Data(SearchLog log, int count) {
		Map<String, Object> map = new HashMap<String, Object>();
		String kw = DataUtils.replaceSpeChar(log.getKey()).trim().toLowerCase();
		kw = kw.replaceAll("\\s+", " ");
		String app = DataUtils.replaceSpeChar(log.getApp().trim());
		map.put("keyword", app+"_"+kw);
		map.put("app", app);
		map.put("key4Search", kw);
		map.put("lastResultRet", log.getRetCount());
		map.put("updateDate", log.getSearchTime());
		map.put("yesterdaySearchNum", count);
		map.put("length", kw.length());
		
		// The spelling fields are added only when logIndex.indexSpell is true; it defaults to
		// false.
		if(Config.getDefaultConfig().getBooleanConfig("logIndex.indexSpell", false)){
			addSuggestFields(map);
		}
		
		return map;
	}
	
	private static void addSuggestFields(Map<String, Object> data) {
		String keyword = (String) data.get("key4Search");
		String domain = process(keyword);
		String spell = process(Cn2Spell.getFullSpell(keyword));
		String firstSpell = process(Cn2Spell.getFirstAlphaOfSpell(keyword));
		data.put("domain", domain);
		data.put("spell", spell);
		data.put("firstSpell", firstSpell);
	}

	/**
	 * Collapses whitespace, trims, then puts a space before every character and at the end, so
	 * each character becomes its own token; for example "ab" becomes " a b ". A null input gives
	 * "".
	 */
	private static String process(String str)
	{
		if(str == null)
			return "";
		str = str.replaceAll("\\s+", " ");
		return str.trim().replaceAll("", " ");
	}

	public String nextDeleteKey() throws IndexException, InterruptedException {
		return null;
	}

	/**
	 * Gives "LogSource:null" when no date was set.
	 */
	public String traceCurrentInfo() {
		return "LogSource:" + date;
	}

	public void open() throws IndexException {

	}

	/**
	 * With no date, all logs are grouped; otherwise the date overload is used. Integer.MAX_VALUE
	 * asks getTop for every group, and any failure comes back as an IndexException.
	 */
	private void readFromIo() throws IndexException {
		if (isReaded) {
			return;
		}
		try {
			GroupCounter counter = null;
			if (date == null) {
				counter = SearchLogHelper.getGroupCounter(Arrays
						.<SearchLogReader>asList(logIo), new HashMap<SearchLog, Integer>());
			} else {
				counter = SearchLogHelper.getGroupCounter(Arrays
						.<SearchLogReader>asList(logIo), new HashMap<SearchLog, Integer>(), date);
			}
			if (counter != null) {
				logItems = counter.getTop(Integer.MAX_VALUE);
			}
		} catch (Exception e) {
			throw new IndexException(e);
		} finally {
			isReaded = true;
		}
	}

	public void close() {
		logItems = null;
	}

	/**
	 * Manual run: it groups the logs of one fixed day, sorts them by count and sends only matching
	 * entries to a runner.
	 */
	public static void main(String[] args) throws Exception {
		 LogIO io = new LogIO("/Users/someuser/eclipse/Eclipse.app/Contents/MacOS/searchLogs");
		 List<SearchLogReader> readers = new ArrayList<SearchLogReader>();
		 readers.add(io);
		 Map<SearchLog, Integer> map = new HashMap<SearchLog, Integer>();
		 GroupCounter groupCounter = SearchLogHelper.getGroupCounter(readers,
		 map,new SimpleDateFormat("yyyy-MM-dd").parse("2014-09-16"));
		 List<Item> items = null;
		 if(groupCounter == null){
			 items = Collections.EMPTY_LIST;
		 }else{
			 items = groupCounter.getTop(100000000);
		 }
		 
		 // Sorts ascending by count, so the most frequent entries come last.
		 Collections.sort(items, new Comparator<Item>() {
		 public int compare(Item o1, Item o2) {
		 return o1.getCount() - o2.getCount();
		 }
		 });
		 
		 
		 BaseIndexRunner runner = new BaseIndexRunner("pconline_search_logs", new
		 HttpIndexWriter("http://index.example:8080/update.jsp?req_enc=utf-8", null)) {
		 };
	
		 for(Item item : items){
		 // Only entries whose keyword contains this literal phrase are printed and indexed.
		 if(item.getKey().getKey().contains("白菜价包邮精选")){
			 System.out.println(item.getKey().getApp()+"_"+item.getKey().getKey()+":"+ item.getCount()+"\t"+ item.getKey().getRetCount()+"\t"+map.get(item.getKey())+"\t"+item.getKey().getSearchTime().toLocaleString());
			 runner.addData(log2Data(item.getKey(), item.getCount()));
		 }
		 }
	}

	public boolean fetchAgain() throws IndexException {
		return false;
	}

}
