/*
 * Runs one incremental index pass. execute takes the index lock, asks the history recorder for the
 * last recorded time, has the subclass build an IndexDataSource for the span from that time to
 * now, and feeds the source's deletions and additions to the writer in batches. The end time is
 * recorded only after every fetch round succeeds, so a failed pass keeps the old time and the next
 * pass reads the same span again. currentIds and executing are volatile so other threads can see a
 * pass in progress. Once locking succeeds, the lock is released and the source closed in every
 * outcome.
 */
package cn.melneria.search.common.freqindex;

import cn.melneria.search.common.BaseIndexRunner;
import cn.melneria.search.common.IndexDataSource;
import cn.melneria.search.common.IndexException;
import cn.melneria.search.common.IndexWriter;
import cn.melneria.search.common.QueryDelete;
import cn.melneria.search.common.freqindex.indexlock.IndexLock;
import cn.melneria.search.common.util.InfoLogger;
import cn.melneria.search.common.util.PropertiesMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 固定频率的索引数据生成器<br>
 * 
 * 此类的{@code execute()}方法将执行以下流程：
 * <ul>
 * <li>锁定当前所要更新的索引，锁定失败则立即返回</li>
 * <li>{@code historyRecorder.getLastIndexTime(getIndexName(),getKeyName())}读取上次记录的索引时间，作为此次获取数据的开始时间</li>
 * <li>构建{@code IndexDataSource}，调用{@code ids.open()}</li>
 * <li>根据返回的数据进行索引更新{@code ids.nextAddData()}为添加和修改，{@code ids.nextDeleteKey()}为正常删除,
 * 若返回的是{@code QueryDelete}类型对象，则按delete by
 * query的方式使用{@code QueryDelete.getQuery()}删除</li>
 * <li>当前数据段处理完成，根据{@code ids.fetchAgain()} 的返回值，true 重新获取数据，false执行下一步</li>
 * <li>{@code historyRecorder.record(getIndexName(),getKeyName(),to,properties)}
 * 记录此次执行开始时的时间，解锁索引并调用{@code ids.close()}，结束</li>
 * </ul>
 * 
 * 发生异常时将终止此次索引过程，且不记录此次索引时间。
 */
public abstract class BaseFixedFreqIndexRunner extends BaseIndexRunner implements FixedFrequencyIndexRunner
{

	private static Logger logger = LoggerFactory.getLogger(BaseFixedFreqIndexRunner.class);
	private static Logger dataLogger = LoggerFactory.getLogger("cn.melneria.search.common.freqindex.datainfo");

	/**
	 * Pending adds or deletes are flushed to the writer each time a list reaches 100 entries.
	 */
	private static final int APPEND_SINGLE_COUNT = 100;
	private static final int DELETE_SINGLE_COUNT = 100;

	/**
	 * Set only while a pass runs, so that a pass turned away by the lock can log what the running
	 * pass is doing.
	 */
	private volatile IndexDataSource currentIds = null;
	private volatile boolean executing = false;
	private long interval;

	public BaseFixedFreqIndexRunner(String indexName, IndexWriter writer, long interval)
	{
		super(indexName, writer);
		this.interval = interval;
	}

	public BaseFixedFreqIndexRunner(String indexName, IndexWriter writer)
	{
		// Without an interval, Long.MAX_VALUE is what getInterval reports and what is passed to
		// lockIndex.
		this(indexName, writer, Long.MAX_VALUE);
	}

	@Override
	public void execute(IndexWriter writer, IndexHistoryRecorder historyRecorder, IndexLock lock,
			PropertiesMap properties) throws InterruptedException
	{

		try
		{
			if (!lock.lockIndex(getIndexName(), getKeyName(), getInterval()))
			{
				// A failed lock returns without running. If this instance is in the middle of a
				// pass, that pass's data source state is logged.
				if (currentIds != null)
				{
					logger.error("Current IndexDataSource trace is below:" + currentIds.traceCurrentInfo());
				}
				return;
			}
		} catch (InterruptedException e)
		{
			logger.error("try lock indexlock interrupted,indexName:[" + getIndexName() + "]", e);
			// An interruption while waiting for the lock is logged and swallowed, not rethrown.
			return;
		}
		executing = true;
		IndexDataSource ids = null;
		try
		{
			// Captured before any data is read, so changes made during the pass fall inside the
			// next pass's span.
			Date to = getCurrentTime();
			ids = createDataSource(to, historyRecorder, properties);
			currentIds = ids;
			ids.open();
			doIndexOperate(ids, writer, properties);
			// Reached only when the whole operation succeeded; any exception skips recording.
			historyRecorder.record(getIndexName(), getKeyName(), to, properties);
		} catch (Exception e)
		{
			logger.error("error while executing IndexRunner[" + getClass().getName() + "],current indexName is :"
					+ getIndexName() + ",DataSource info:" + (ids == null ? "null" : ids.traceCurrentInfo()), e);
			// Other exceptions end the pass after logging; only interruption reaches the caller.
			if (e instanceof InterruptedException)
			{
				throw (InterruptedException) e;
			}
		} finally
		{
			currentIds = null;
			lock.unlockIndex(getIndexName(), getKeyName());
			executing = false;
			if (ids != null)
			{
				ids.close();
			}
		}
	}

	protected IndexDataSource createDataSource(Date to, IndexHistoryRecorder historyRecorder, PropertiesMap properties)
			throws IndexException
	{
		Date from = historyRecorder.getLastIndexTime(getIndexName(), getKeyName());
		// A null start time is passed on unchanged, and the subclass decides what it means.
		if (from == null)
		{
			debugMsg(logger, "Last append end time not found,maybe index all data");
		} else
		{
			debugMsg(logger, "Last append end time is : " + from.toLocaleString());
		}
		InfoLogger.info("Create index data source for[{}],Data modify timestamp from[{}] to[{}]", getKeyName(), from,
				to);
		return createDataSource(from, to, properties);
	}

	protected void doIndexOperate(IndexDataSource ids, IndexWriter writer, PropertiesMap properties)
			throws IndexException, InterruptedException
	{
		long start = System.currentTimeMillis();
		int totalDelete = 0;
		int totalQueryDelete = 0;
		int totalAppend = 0;

		// Each round drains deletes and then adds. fetchAgain decides whether the source has
		// another segment to read.
		do
		{
			List<String> deletes = new ArrayList<String>();
			List<String> deleteQuerys = new ArrayList<String>();

			Object key = null;
			// Switching between query deletes and id deletes first flushes the pending batch of
			// the other kind, so the writer receives deletes in source order. A run of deletes of
			// the same kind batches up to 100.
			while ((key = ids.nextDeleteKey()) != null)
			{
				if (key instanceof QueryDelete)
				{
					deleteQuerys.add(((QueryDelete) key).getQuery());
					totalDelete = doIdDelete(writer, totalDelete, deletes);
				} else
				{
					deletes.add(String.valueOf(key));
					totalQueryDelete = doQueryDelete(writer, totalQueryDelete, deleteQuerys);
				}

				if (deleteQuerys.size() >= DELETE_SINGLE_COUNT)
				{
					totalQueryDelete = doQueryDelete(writer, totalQueryDelete, deleteQuerys);
				}

				if (deletes.size() >= DELETE_SINGLE_COUNT)
				{
					totalDelete = doIdDelete(writer, totalDelete, deletes);
				}
			}

			// 将剩余的未到阈值的delte进行删除操作
			totalQueryDelete = doQueryDelete(writer, totalQueryDelete, deleteQuerys);
			// Flushes the id deletes left below the threshold; the leftover query deletes were
			// flushed just before.
			totalDelete = doIdDelete(writer, totalDelete, deletes);

			// append/update data
			List<Map<String, Object>> appends = new ArrayList<Map<String, Object>>();
			Map<String, Object> appendData = null;
			while ((appendData = ids.nextAddData()) != null)
			{
				appends.add(appendData);
				if (appends.size() >= APPEND_SINGLE_COUNT)
				{
					// With no writer passed in, the addData overload that takes no writer is used.
					// The delete helpers choose the same way.
					if (writer == null)
					{
						addData(appends);
					} else
					{
						addData(writer, appends);
					}
					totalAppend += appends.size();
					dataLogger.debug("append {} datas,current append total:{}", appends.size(), totalAppend);
					appends.clear();
				}
			}
			// Flushes the remainder, so 250 adds go out as 100, 100, and then 50 here.
			if (appends.size() > 0)
			{
				if (writer == null)
				{
					addData(appends);
				} else
				{
					addData(writer, appends);
				}
				totalAppend += appends.size();
				dataLogger.debug("append {} datas,current append total:{}", appends.size(), totalAppend);
			}
		} while (ids.fetchAgain());

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		InfoLogger.info("[" + this + "] run complete in [" + (System.currentTimeMillis() - start) + "]ms, start at ["
				+ dateFormat.format(new Date(start)) + "],end at [" + dateFormat.format(new Date(System.currentTimeMillis()))
				+ "],total id delete :" + totalDelete + ", total query delete :" + totalQueryDelete + ", total append :"
				+ totalAppend);
	}

	/**
	 * Returns the new running total because the int is passed by value. The list is cleared for
	 * reuse, and an empty list sends nothing.
	 */
	private int doQueryDelete(IndexWriter writer, int totalQueryDelete, List<String> deleteQuerys)
	{
		if (deleteQuerys.isEmpty())
		{
			return totalQueryDelete;
		}
		if (writer == null)
		{
			deleteDataByQuery(deleteQuerys);
		} else
		{
			deleteDataByQuery(writer, deleteQuerys);
		}
		totalQueryDelete += deleteQuerys.size();
		dataLogger.debug("delete {} data by querys,total delete by query:{}", deleteQuerys.size(), totalQueryDelete);
		deleteQuerys.clear();
		return totalQueryDelete;
	}

	private int doIdDelete(IndexWriter writer, int totalDelete, List<String> deletes)
	{
		if (deletes.isEmpty())
		{
			return totalDelete;
		}
		if (writer == null)
		{
			deleteData(deletes);
		} else
		{
			deleteData(writer, deletes);
		}
		totalDelete += deletes.size();
		dataLogger.debug("delete {} datas,total delete:{}", deletes.size(), totalDelete);
		deletes.clear();
		return totalDelete;
	}

	protected abstract IndexDataSource createDataSource(Date from, Date to, PropertiesMap properties);

	/**
	 * Overridable source of the pass's end time.
	 */
	protected Date getCurrentTime()
	{
		return new Date();
	}

	@Override
	public String toString()
	{
		return "FixedFrequencyIndexRunner[indexName=" + getIndexName() + " , KeyName=" + getKeyName() + " , Interval="
				+ getInterval() + "]";
	}

	@Override
	public String getKeyName()
	{
		// By default the history record and the lock are keyed by the index name.
		return getIndexName();
	}

	@Override
	public boolean isExecuting()
	{
		return executing;
	}

	public long getInterval()
	{
		return interval;
	}

	protected void debugMsg(Logger logger, String msg, Object... params)
	{
		// The prefixed message is built only when debug logging is on.
		if (logger.isDebugEnabled())
		{
			msg = "    {indexName:" + getIndexName() + " | keyName:" + getKeyName() + "}    " + msg;
			logger.debug(msg, params);
		}
	}
}
