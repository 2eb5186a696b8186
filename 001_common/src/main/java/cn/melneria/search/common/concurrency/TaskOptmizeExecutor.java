/*
 * Runs a container's tasks with the one expected to take longest on the calling thread and the
 * rest on the supplied executor service. The expected duration comes from a counter per group and
 * task, holding the sum of its last 30 successful run times in nanoseconds. Each task ends up with
 * a future: either a pool future or a completed SyncFuture for the task run inline. The container
 * is marked submitted only after the inline task has finished.
 */
package cn.melneria.search.common.concurrency;

import cn.melneria.search.common.concurrency.TaskContainer.SingleTask;

import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 多任务执行器，根据任务的执行时间提供优化，如果有多个任务需要执行，
 * 统计耗时最长的任务在当前线程串行执行，其余任务都提交到线程池并行执行
 * 
 * 此处统计任务的执行时间没有考虑网络情况，认为都是稳定且和服务器所在的环境相同的。 网络环境的变化对统计结果可能会有影响。
 * 统计的时间单位为纳秒
 */
public class TaskOptmizeExecutor {
	private static Logger logger = LoggerFactory.getLogger(TaskOptmizeExecutor.class);

	private ExecutorService service;
	/** 第一个key为 任务所在的组ID tasklabel, 第二个key: 任务的 taskname*/
	private Map<String, Map<String, Counter>> counterMap = new ConcurrentHashMap<String, Map<String, Counter>>();

	public TaskOptmizeExecutor(ExecutorService service) {
		this.service = service;
	}

	/**
	 * 提交一个任务容器，根据任务统计信息优化后执行
	 * @param counterKey
	 * @param container
	 */
	public void submitTasks(String counterKey, TaskContainer container) {
		logger.debug("Submit task key {} - container {}  ", counterKey, container);
		// With no tasks there is nothing to run, but the container is still marked submitted, so
		// getResult returns null instead of throwing.
		if (MapUtils.isEmpty(container.getTasks())) {
			container.submitted = true;
			return;
		}
		if (container.getTasks().size() == 1) { // 只有一个任务直接串行执行
			SingleTask<?> task = container.getTasks().values().iterator().next();
			serialExecute(task, getCounter(counterKey, task.name) );
			container.submitted = true;
			return;
		}
		// 至少有两个任务
		SingleTask<?> seriaExeTask = null;
		Counter counter = null;
		// The first task becomes the inline candidate. A later task with a strictly larger total
		// displaces it, and the old candidate goes to the pool; otherwise the later task goes to
		// the pool itself. E.g. totals A=10, B=30, C=20 in iteration order: B displaces A, so A is
		// submitted, then C is submitted, and B runs inline. Ties keep the earlier task, so when
		// all counters are new (0) the first task iterated runs inline.
		for (Entry<String, SingleTask<?>> e : container.getTasks().entrySet()) {
			if (counter == null) {
				counter = getCounter(counterKey, e.getKey());
				seriaExeTask = e.getValue();
			} else {
				Counter compareCounter = getCounter(counterKey, e.getKey());
				if (compareCounter.getLastTotalCost() > counter.getLastTotalCost()) {
					concurrencyExecute(seriaExeTask, counter);
					seriaExeTask = e.getValue();
					counter = compareCounter;
				} else {
					concurrencyExecute(e.getValue(), compareCounter);
				}
			}
		}// for
		serialExecute(seriaExeTask, counter);
		container.submitted = true;
	}

	private void concurrencyExecute(SingleTask<?> task, Counter counter) {
		task.future = service.submit(new StatisticCallable(task, counter ) );
	}

	//串行执行 
	private <V> void serialExecute(SingleTask<V> task, Counter counter) {
		V value = null;
		Throwable ex = null;
		try {
			value = new StatisticCallable<V>(task, counter).call();
		} catch (Throwable e) {
			ex = e;
		}
		// Wrapping the outcome in a finished future lets getResult treat inline and pooled tasks
		// alike. A thrown error resurfaces from get as an ExecutionException.
		task.future = new SyncFuture<V>(value, ex);
	}

	/**
	 * Double-checked creation, locking the map being filled, so concurrent callers for the same
	 * group and task share one counter. When this call creates the group map, it also creates the
	 * requested counter and returns it directly.
	 */
	private Counter getCounter(String counterKey, String taskKey) {
		Counter c = null;
		Map<String, Counter> taskCounter = counterMap.get(counterKey);
		// counterKey 为任务组, taskKey 为组内的任务
		if (taskCounter == null) {
			synchronized (counterMap) {
				taskCounter = counterMap.get(counterKey);
				if (taskCounter == null) {
					taskCounter = new ConcurrentHashMap<String, Counter>();
					c = new Counter();
					taskCounter.put(taskKey, c);
					counterMap.put(counterKey, taskCounter);
				}
			}
		}
		if (c != null) return c;
		c = taskCounter.get(taskKey);
		if (c == null) {
			synchronized (taskCounter) {
				c = taskCounter.get(taskKey);
				if (c == null) {
					c = new Counter();
					taskCounter.put(taskKey, c);
				}
			}
		}
		return c;
	}

	private static class SyncFuture<V> implements Future<V> {
		private V value;
		private ExecutionException error;

		public SyncFuture(V value, Throwable error) {
			this.value = value;
			if (error != null)
				this.error = new ExecutionException(error);
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			return false;
		}

		@Override
		public boolean isCancelled() {
			return false;
		}

		@Override
		public boolean isDone() {
			return true;
		}

		@Override
		public V get() throws InterruptedException, ExecutionException {
			if (error != null)
				throw error;
			return value;
		}

		@Override
		public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
			// The task already ran inline, so the timeout is not used.
			return get();
		}

	}

	private class StatisticCallable<V> implements Callable<V> {
		private SingleTask<V> target;
		private Counter counter;

		public StatisticCallable(SingleTask<V> target, Counter counter) {
			this.target = target;
			this.counter = counter;
		}

		@Override
		public V call() throws Exception {
			long start = System.nanoTime();
			boolean err = false;
			// Only runs that return normally are recorded, so a failing task leaves its expected
			// cost unchanged. The cost covers just the callable's own call.
			try {
				return target.callable.call();
			} catch (Exception e) {
				err = true;
				throw e;
			} finally {
				long cost = System.nanoTime() - start;
				if (!err) {
					counter.addCost(cost);
					if (logger.isDebugEnabled()) {
						logger.debug("Task["+ target.name + "] cost " + cost + " ns(about " + cost / 1000000d + " ms)");
					}
				}
			}
		}
	}

	private class Counter{
		private AtomicLong totalTime = new AtomicLong(0l);
		private AtomicLongArray lastCosts = new AtomicLongArray(30);//记录最近30次花费
		private AtomicLong times = new AtomicLong(0l);

		/**
		 * Each call takes the next of 30 slots in turn (call 1 uses slot 1, call 30 uses slot 0)
		 * and swaps in the new cost. E.g. costs 5 then 7 give totals 5 then 12; on call 31 slot
		 * 1's 5 is replaced, so the total is the sum of the latest 30 costs.
		 */
		public void addCost(long cost) {
			// The total takes the new cost less the one it replaces in the slot, whatever other
			// threads add meanwhile.
			totalTime.addAndGet(cost - lastCosts.getAndSet((int) (times.incrementAndGet() % lastCosts.length()), cost));
		}

		/**
		 * This is a sum, not an average, so until a task has 30 recorded runs its total covers
		 * fewer runs than a busier task's.
		 */
		public long getLastTotalCost() {
			return totalTime.get();
		}

		@Override
		public String toString() {
			return "Counter [totalTime=" + totalTime + ", times=" + times + "]";
		}

	}

}
