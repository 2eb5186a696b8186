/*
 * A runner that indexes search logs once a day. createDataSource selects the files named
 * SearchLog.yyyy-MM-dd in the configured directory whose day lies from the day of `from` up to,
 * but not including, the day of `to`. It orders them newest first and wraps each one in a per-date
 * SearchLogDataSource over one shared LogIO. It then combines them in a MultiDataSource whose
 * close also closes that LogIO. An EmptyDataSource comes back when the range lies within one day,
 * the directory is missing or no file matches.
 */
package cn.melneria.search.ks.admin.index;

import cn.melneria.search.common.IndexDataSource;
import cn.melneria.search.common.IndexException;
import cn.melneria.search.common.IndexWriter;
import cn.melneria.search.common.MultiDataSource;
import cn.melneria.search.common.freqindex.BaseFixedFreqIndexRunner;
import cn.melneria.search.common.indexwriter.HttpIndexWriter;
import cn.melneria.search.common.log.LogIO;
import cn.melneria.search.common.util.Config;
import cn.melneria.search.common.util.InfoLogger;
import cn.melneria.search.common.util.PropertiesMap;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

public class SearchLogIndexRunner extends BaseFixedFreqIndexRunner {
	/**
	 * One day in milliseconds, 86,400,000; it is also the run interval.
	 */
	private static final long  day = 1000L*60*60*24;
	// offset so that (time + eight_hour) / day gives the day number in UTC+8
	private static final long eight_hour = 1000L*60*60*8;
	
	public SearchLogIndexRunner(String indexName, IndexWriter writer) {
		super(indexName, writer);
	}

	public long getInterval() {
		return day; 
	}

	protected IndexDataSource createDataSource(final Date from, final Date to,PropertiesMap properties) {
		String dir = Config.getDefaultConfig().getConfig("searchLogDir","searchLogs");
		// If from and to fall on the same UTC+8 day, there is nothing to do. For example, from=0
		// and to=36,000,000 both give (t+28,800,000)/86,400,000 = 0. `to` is dereferenced without
		// a check, so it must not be null.
		if(from!=null&&((from.getTime()+eight_hour)/day==(to.getTime()+eight_hour)/day)){
			return new EmptyDataSource();
		}
		
		File fileDir = new File(dir);
		if(!fileDir.exists() || !fileDir.isDirectory()){
			return new EmptyDataSource();
		}
		
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// A file is kept only if its date parses and its day is below the day of `to` and, when
		// `from` is set, not below the day of `from`.
		String[] logFiles = fileDir.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if(name.startsWith("SearchLog.")){
					try {
						Date fileDate = sdf.parse(name.substring("SearchLog.".length()));
						if((fileDate.getTime()+eight_hour)/day>=(to.getTime()+eight_hour)/day){
							return false;
						}
						
						if(from!=null&&(fileDate.getTime()+eight_hour)/day<(from.getTime()+eight_hour)/day){
							return false;
						}
						
						return true;
					} catch (ParseException e) {
						return false;
					}
				}
				return false;
			}
		}); 
		
		if(ArrayUtils.isEmpty(logFiles)){
			return new EmptyDataSource();
		}
		
		// Orders the files newest first; names that fail to parse compare as equal.
		Arrays.sort(logFiles,new Comparator<String>() {

			public int compare(String o1, String o2) {
				try {
					Date fileDate1 = sdf.parse(o1.substring("SearchLog.".length()));
					Date fileDate2 = sdf.parse(o2.substring("SearchLog.".length()));
					return fileDate2.compareTo(fileDate1);
				} catch (ParseException e) {
					return 0;
				}
			}
		});
		
		InfoLogger.info("Index Files:{}",Arrays.toString(logFiles));
		
		List<IndexDataSource> sources = new ArrayList<IndexDataSource>();
		// One LogIO serves every per-day source, so it is closed once, in the MultiDataSource
		// override, and not by each source.
		final LogIO logIORef = new LogIO(dir);
		for (int i = 0; i < logFiles.length; i++) {
			try {
				Date fileDate = sdf.parse(logFiles[i].substring("SearchLog.".length()));
				sources.add(new SearchLogDataSource(logIORef, new Date(fileDate.getTime())));
			} catch (ParseException e) {
			}
		}
		
		return new MultiDataSource(sources){
			public void close() {
				super.close();
				try {
					logIORef.close();
				} catch (IOException e) {
				}
			};
		}; 
	}
	
	/**
	 * Manual run: it reads the logs for one date and hands out the documents in turn,
	 * even-numbered ones to runner and odd-numbered ones to runner1.
	 */
	public static void main(String[] args) throws ParseException, IOException, IndexException, InterruptedException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		LogIO io = new LogIO("/Users/someuser/eclipse/Eclipse.app/Contents/MacOS/searchLogs");
		SearchLogDataSource dataSource = new SearchLogDataSource(io, sdf.parse("2014-09-01"));
		HttpIndexWriter writer = new HttpIndexWriter("http://admin.example:8080/search-admin/update.jsp?req_enc=utf-8", null);
		SearchLogIndexRunner runner = new SearchLogIndexRunner("pconline_search_logs_t",writer);
		
		SearchLogIndexRunner runner1 = new SearchLogIndexRunner("pconline_search_logs_t1",writer);
		
		int index=0;
		while(true){
			Map<String, Object> map = dataSource.nextAddData();
			if(map==null){
				break;
			}
			index++;
			if(index%2==0){
				runner.addData(map);
			}else{
				runner1.addData(map);
			}
		}
		
		
	}

}
