/*
 * Sets up scheduled indexing of search logs for one index. initIndexRunners builds a
 * SearchLogIndexRunner for the configured logIndexName and registers it with a cron schedule. It
 * then runs it once straight away, using the writer, history recorder and lock from the base
 * servlet. getIndexKeyMap maps that same index name to its configured key.
 */
package cn.melneria.search.ks.admin.index;

import cn.melneria.search.common.freqindex.FixedFrequencyIndexRunner;
import cn.melneria.search.common.freqindex.IndexRunnerScheduler;
import cn.melneria.search.common.util.Config;
import cn.melneria.search.common.util.PropertiesMap;
import cn.melneria.search.common.web.WebSupportServlet;

import java.util.HashMap;
import java.util.Map;

public class IndexServlet extends WebSupportServlet {
	private static final long serialVersionUID = 1L;

	protected Map<String, String> getIndexKeyMap() {
		Map<String, String> map = new HashMap<String, String>();
		map.put(Config.getDefaultConfig().require("logIndexName"),Config.getDefaultConfig().getConfig("logIndexKey"));
		return map;
	}

	protected void initIndexRunners(IndexRunnerScheduler scheduler) {
		// The default is a cron expression with a seconds field that fires at 02:00 every day.
		String cronExp = Config.getDefaultConfig().getConfig("logSaveCronExp","0 0 2 * * ?");
		FixedFrequencyIndexRunner runner = createLogIndexRunner(Config.getDefaultConfig().require("logIndexName"));
		scheduler.addIndexRunner(runner, getHttpWriter(),getHistoryRecorder(), getIndexLock(), cronExp);
		// This starts one run right away, with empty properties, on top of the scheduled runs.
		scheduler.invokeRunner(runner.getIndexName(), runner.getKeyName(),getHttpWriter(), getHistoryRecorder(), getIndexLock(),new PropertiesMap());
	}
	
	/**
	 * Subclasses can override this to supply a different runner for the same index name.
	 */
	protected FixedFrequencyIndexRunner createLogIndexRunner(String indexName){
		return new SearchLogIndexRunner(indexName,getHttpWriter());
	}
}
