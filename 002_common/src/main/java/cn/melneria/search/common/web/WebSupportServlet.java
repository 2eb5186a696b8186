/*
 * Exposes a set of index jobs over HTTP: each GET or POST names an action, and the servlet starts
 * a run, reports run state, or pauses and resumes jobs, always answering with one JSON object.
 * init picks a scheduler by config (Quartz via reflection, else the default scheduler), builds the
 * HTTP and local writers, the lock and the history recorder, then lets the subclass register its
 * runners on that scheduler. The request handlers all work through that one scheduler, and destroy
 * stops it before closing both writers. Subclasses supply the index-to-update-key map and the
 * runner setup, and may override the factory methods.
 */
package cn.melneria.search.common.web;

import cn.melneria.search.common.IndexException;
import cn.melneria.search.common.IndexWriter;
import cn.melneria.search.common.freqindex.FileIndexHistroyRecorder;
import cn.melneria.search.common.freqindex.FreqIndexInfo;
import cn.melneria.search.common.freqindex.FreqIndexRunnerScheduler;
import cn.melneria.search.common.freqindex.IndexHistoryRecorder;
import cn.melneria.search.common.freqindex.IndexRunnerScheduler;
import cn.melneria.search.common.freqindex.indexlock.IndexLock;
import cn.melneria.search.common.freqindex.indexlock.ReentrantIndexLock;
import cn.melneria.search.common.indexwriter.HttpIndexWriter;
import cn.melneria.search.common.indexwriter.xformat.XFormatIndexWriter;
import cn.melneria.search.common.util.InfoLogger;
import cn.melneria.search.common.util.PropertiesMap;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class WebSupportServlet extends HttpServlet {

	/**
	 * Failures go to this log and are also copied into the JSON reply by addError2Result.
	 */
	private static final Logger logger = LoggerFactory
			.getLogger(WebSupportServlet.class);

	private static final long serialVersionUID = 3312590341620195805L;

	private static final String LOCAL_INDEX_KEY = "localIndexDir";
	private static final String HTTP_SERVER_KEY = "httpIndexServer";

	private static final String ERROR_MSG = "errorMsg";
	private static final String SCHEDULER_CONFIG_KEY = "scheduler";
	private static final String QUARTZ_SCHEDULER = "quartz";

	/**
	 * 响应编码类型
	 */
	private static final String RESPONSE_MIME_TYPE = "application/json;charset=UTF-8";

	/**
	 * Set once in init and shared by all request threads, which only read these fields;
	 * setHttpWriter is the only later writer.
	 */
	private IndexWriter httpWriter;
	private IndexWriter localWriter;
	private IndexHistoryRecorder historyRecorder;
	private IndexLock indexLock;
	private IndexRunnerScheduler scheduler;

	/**
	 * Request parameters with this prefix are passed to a run as properties once the prefix is
	 * removed.
	 */
	public static final String PROPERTIES_PREFIX = "property.";

	protected void doGet(HttpServletRequest req, HttpServletResponse rsp)
			throws ServletException, IOException {

		String index = req.getParameter("index");

		String action = req.getParameter("action");
		Map<String, Object> retInfo = new HashMap<String, Object>();
		retInfo.put("action", action);
		retInfo.put("index", index);
		// Any exception from a handler lands here, so the client still gets the JSON with the
		// error details plus status 500.
		try {

			// The handlers fill retInfo in place, and it is serialized once at the end, whichever
			// branch ran.
			if ("runIndex".equals(action)) {

				String dst = req.getParameter("dst");
				boolean clearHistory = Boolean.parseBoolean(req
						.getParameter("clearHistory"));
				runIndex(index, req.getParameter("indexKey"), dst, clearHistory,
						collectProperties(req), retInfo);

			} else if ("getIndexInfo".equals(action)) {
				getInfo(index, req.getParameter("indexKey"), retInfo);
			} else if ("operateIndex".equals(action)) {
				String operation = req.getParameter("operation");
				operateIndex(index, req.getParameter("indexKey"), operation,
						retInfo);
			} else {
				// An unknown or missing action is reported in the body only; the status is not set
				// to 500 here.
				retInfo.put(ERROR_MSG,
						"未指定一个有效的action参数，有效的action参数为："
								+ "[runIndex,getIndexInfo,operateIndex]");
			}
		} catch (Exception e) {
			addError2Result(e, retInfo);
			rsp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		rsp.setContentType(RESPONSE_MIME_TYPE);
		String json = JSON.toJSONString(retInfo);
		logger.debug("Response Json : {}", json);
		rsp.getWriter().write(json);
		rsp.flushBuffer();
	}

	private PropertiesMap collectProperties(HttpServletRequest req) {
		Map<String, String[]> map = req.getParameterMap();
		PropertiesMap ret = new PropertiesMap(map.size());
		// Example: "property.batchSize=100" becomes key "batchSize" with value ["100"], while a
		// bare "property." is skipped because it would give an empty key.
		for (Map.Entry<String, String[]> e : map.entrySet()) {
			if (e.getKey().startsWith(PROPERTIES_PREFIX)
					&& e.getKey().length() > PROPERTIES_PREFIX.length()) {
				ret.put(e.getKey().substring(PROPERTIES_PREFIX.length()),
						e.getValue());
			}
		}
		return ret;
	}

	private void operateIndex(String index, String indexKey, String operation,
			Map<String, Object> result) {

		// Any operation other than "pause", null included, is treated as resume.
		boolean pause = "pause".equals(operation);
		// With no index the whole scheduler is paused or resumed and success is reported as true.
		// With an index, one entry in "results" carries the scheduler's own answer for that index
		// and key.
		if (StringUtils.isEmpty(index)) {

			InfoLogger.info("{} scheduler index run invoke...", pause ? "Pause"
					: "Resume");
			if (pause) {
				scheduler.pauseSchedule();
			} else {
				scheduler.resumeSchedule();
			}
			result.put("success", true);

		} else {
			List<Map<String, Object>> pauseInfoList = new ArrayList<Map<String, Object>>();
			Map<String, Object> info = new HashMap<String, Object>();
			InfoLogger.info("{} index [{}] ,key [{}]run invoke...",
					pause ? "Pause" : "Resume", index, indexKey);
			info.put("index", index);
			info.put("indexKey", indexKey);
			info.put("success",
					pause ? scheduler.pauseSchedule(index, indexKey) : scheduler
							.resumeSchedule(index, indexKey));
			pauseInfoList.add(info);
			result.put("results", pauseInfoList);
		}

	}

	private void getInfo(final String index, final String indexKey,
			Map<String, Object> result) throws IndexException {
		String[] indexs = getIndexKes(index, false);
		List<Map<String, Object>> infoList = new ArrayList<Map<String, Object>>();
		if (ArrayUtils.isEmpty(indexs)) {
			indexs = scheduler.getIndexKeys();
		}
		// A new format per call keeps SimpleDateFormat, which is not thread-safe, out of state
		// shared between concurrent requests.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		List<FreqIndexInfo> infos = null;
		// indexKey narrows the lookup only when an index is given; otherwise every key the
		// scheduler knows is queried with a null key.
		if (StringUtils.isNotEmpty(index)) {
			infos = scheduler.getIndexInfo(index, indexKey);
		} else {
			infos = new ArrayList<FreqIndexInfo>();
			for (String idx : scheduler.getIndexKeys()) {
				infos.addAll(scheduler.getIndexInfo(idx, null));
			}
		}
		for (FreqIndexInfo info : infos) {
			Map<String, Object> infoMap = new HashMap<String, Object>();
			// Each entry has its own try, so one failing runner marks only its own map with the
			// error and the rest of the list is still returned.
			try {
				infoMap.put("keyName", info.getRunner().getKeyName());
				infoMap.put("indexName", info.getRunner().getIndexName());
				infoMap.put("lastRunTime",
						sdf.format(new Date(info.getLastRunTime())));
				IndexHistoryRecorder recorder = info.getHistoryRecorder();
				// lastIndexEnd is null both when the info has no recorder and when the recorder
				// has no stored time.
				Date lastIdexEnd = (recorder == null ? null : recorder
						.getLastIndexTime(info.getRunner().getIndexName(), info
								.getRunner().getKeyName()));

				infoMap.put("lastIndexEnd", recorder == null ? null
						: ((lastIdexEnd == null ? null : sdf
								.format(lastIdexEnd))));

				infoMap.put(
						"paused",
						scheduler.getPaused(info.getRunner().getIndexName(),
								info.getRunner().getKeyName()));
				infoMap.put("executing", info.getRunner().isExecuting());

				infoMap.put("executeInterval", info.getRunner().getInterval());

				// The default scheduler answers the time of the next run; -1 (the Quartz one's
				// answer) is no time and is shown as none.
				long nextFire = scheduler.getNextFireDelay(info
								.getRunner().getIndexName(), info.getRunner()
								.getKeyName());
				infoMap.put(
						"nextFireTime",
						nextFire < 0 ? null : sdf.format(new Date(nextFire)));
				infoMap.put("lastRunSuccess", info.isLastRunSuccess());
			} catch (Exception e) {
				addError2Result(e, infoMap);
			}
			infoList.add(infoMap);
		}
		result.put("infoList", infoList);
	}

	private void runIndex(String index, String indexKey, String dst,
			boolean clearHistory, PropertiesMap properties,
			Map<String, Object> result) {

		List<Map<String, Object>> invokeList = new ArrayList<Map<String, Object>>();
		Map<String, Object> invokeResult = new HashMap<String, Object>();
		invokeList.add(invokeResult);
		invokeResult.put("index", index);
		boolean success = false;

		// An unknown index or key is reported as a failed result, not as an exception, so the
		// status stays unchanged.
		if (!scheduler.hasRunner(index, indexKey)) {
			invokeResult.put(ERROR_MSG, "索引keyName[" + index + "]不存在");
			invokeResult.put("success", false);
		} else {
			InfoLogger.info(
					"Run index by WebSupportServlet [index = {},dst = {},clearHistory = {}]",
					index, dst, clearHistory);
			IndexWriter writer = null;
			// A null dst passes a null writer to invokeRunner; "local" picks the local writer, and
			// any other value picks the HTTP writer.
			if (dst != null) {
				writer = "local".equals(dst) ? localWriter : httpWriter;
			}
			IndexHistoryRecorder recorder = null;
			// History is cleared for every matching runner before the run is invoked, so the run
			// starts with no stored record for those runners.
			if (clearHistory) {
				List<FreqIndexInfo> infos = scheduler.getIndexInfo(index,
						indexKey);
				for (FreqIndexInfo info : infos) {
					recorder = info.getHistoryRecorder();
					if (recorder != null) {
						recorder.clearRecord(info.getRunner().getIndexName(),
								info.getRunner().getKeyName());
					}
				}
			}
			scheduler.invokeRunner(index, indexKey, writer, null, null,
					properties);
			// success turns true only after invokeRunner returns; if it throws, the exception
			// reaches doGet and the reply gets status 500.
			success = true;
		}
		invokeResult.put("success", success);
		result.put("results", invokeList);
	}

	private String[] getIndexKes(String index, boolean require) {
		// A blank index gives null when optional and an IllegalArgumentException when required.
		if (StringUtils.isBlank(index)) {
			if (require) {
				throw new IllegalArgumentException("index参数不能为空");
			}
			return null;
		}

		// Items are split on commas with only the outer whitespace trimmed, so "a, b" gives "a"
		// and " b". An input of "," splits to an empty array, which the next check rejects when
		// required.
		String[] indexArr = index.trim().split(",");

		if (ArrayUtils.isEmpty(indexArr) && require) {
			throw new IllegalArgumentException("index参数不能为空");
		}
		return indexArr;
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse rsp)
			throws ServletException, IOException {
		doGet(req, rsp);
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		// Order matters: the scheduler is created first, and initIndexRunners runs last so the
		// subclass sees the writers, lock and recorder already set.
		super.init(config);
		String schedulerName = config.getInitParameter(SCHEDULER_CONFIG_KEY); // 索引调度器名称
		createScheduler(schedulerName);
		String localIndexDir = config.getInitParameter(LOCAL_INDEX_KEY);
		String adminServer = config.getInitParameter(HTTP_SERVER_KEY);
		// getIndexKeyMap is a subclass hook called during init, so it must not depend on state
		// that the subclass sets up after init.
		httpWriter = createHttpIndexWriter(adminServer, getIndexKeyMap());
		localWriter = createLocalWriter(localIndexDir);
		indexLock = createIndexLock();
		historyRecorder = createHistoryRecorder();

		initIndexRunners(scheduler);

	}

	protected IndexWriter createLocalWriter(String localIndexDir) {
		// An empty or missing localIndexDir parameter falls back to the relative directory
		// "solr/index".
		return new XFormatIndexWriter(StringUtils.isEmpty(localIndexDir) ? "solr/index"
				: localIndexDir, false, true);
	}

	@Override
	public void destroy() {
		super.destroy();
		// The scheduler is stopped before the writers it may hand to runners are closed.
		scheduler.stop();
		httpWriter.close();
		localWriter.close();
	}

	private void createScheduler(String schedulerName) throws ServletException {
		// The Quartz class is loaded by name, so it is needed on the classpath only when "quartz"
		// is configured.
		if (QUARTZ_SCHEDULER.equals(schedulerName)) {
			try {
				Class<?> clazz = Class
						.forName("cn.melneria.search.common.freqindex.QuartzRunnerScheduler");
				Method m = clazz.getMethod("getGobalInstance");

				scheduler = (IndexRunnerScheduler) m.invoke(null);
			} catch (ClassNotFoundException cne) {
				logger.error(
						"Quartz is not found in current classpath", cne);
				scheduler = FreqIndexRunnerScheduler.getGobalInstance();
			} catch(OutOfMemoryError e){
				throw e;
			}catch (Throwable e) {
				logger.error(
						"Create a quartz scheduler error,use a default scheduler instead.",
						e);
				scheduler = FreqIndexRunnerScheduler.getGobalInstance();
			}
		} else {
			// 使用默认调度器
			scheduler = FreqIndexRunnerScheduler.getGobalInstance();
		}
	}

	/**
	 * This factory and the two that follow are overridable hooks that init calls once.
	 */
	protected IndexLock createIndexLock() {
		return new ReentrantIndexLock();
	}

	protected IndexHistoryRecorder createHistoryRecorder() {
		return new FileIndexHistroyRecorder("append_", "index_history");
	}

	protected IndexWriter createHttpIndexWriter(String serverUrl,
			Map<String, String> updatekeys) {
		return new HttpIndexWriter(serverUrl, updatekeys);
	}

	/**
	 * 获取索引与更新键的对应关系，用于创建HTTP索引写入器
	 * 
	 * @return
	 */
	protected abstract Map<String, String> getIndexKeyMap();

	/**
	 * 初始化需要执行的索引任务
	 * 
	 * @param runnerScheduler
	 */
	protected abstract void initIndexRunners(IndexRunnerScheduler runnerScheduler);

	protected IndexWriter getHttpWriter() {
		return httpWriter;
	}

	protected void setHttpWriter(IndexWriter httpWriter) {
		this.httpWriter = httpWriter;
	}

	protected IndexWriter getLocalWriter() {
		return localWriter;
	}

	protected IndexHistoryRecorder getHistoryRecorder() {
		return historyRecorder;
	}

	protected IndexLock getIndexLock() {
		return indexLock;
	}

	/**
	 * The full stack trace is stored as text under "exception". errorMsg holds the message, which
	 * is null for exceptions created without one.
	 */
	private static void addError2Result(Exception e,
			Map<String, Object> result) {
		logger.error("Error occur", e);
		Writer writer = new StringWriter();
		PrintWriter pw = new PrintWriter(writer);
		e.printStackTrace(pw);
		result.put("exception", writer.toString());
		result.put(ERROR_MSG, e.getMessage());
	}
}
