package cn.melneria.search.common;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

/**
 * 并行读取的IndexDataSource包装类，内部通过一个线程执行其他数据源的readNext等方法，
 * 把结果缓存起来，外面调用hasNext和next实际上是直接向内部缓存读取数据，当缓存被读空时线程阻塞
 * 由其他线程的实际读取唤醒
 *
 */
public class ConcurrencyDataSource implements IndexDataSource {
	/**
	 * Data is read ahead into the readers' queues by readThread, so realDataSource is driven from
	 * that thread and not from the caller's.
	 */
	private IndexDataSource realDataSource;

	private InnerReader appendReader;

	private InnerReader deleteReader;

	private InnerReadThread readThread;

	private boolean readTheadStarted;

	private int bufferCount;

	/**
	 *
	 * @param realDataSource 真正数据来源
	 * @param buffserCount 最大缓存数据个数
	 */
	public ConcurrencyDataSource(IndexDataSource realDataSource, int buffserCount) {
		this.realDataSource = realDataSource;
		this.bufferCount = buffserCount;
		initReader();
	}

	private void initReader() {
		appendReader = new InnerReader(bufferCount) {

			@Override
			protected Object targetNext() throws IndexException, InterruptedException {
				return realDataSource.nextAddData();
			}

			@Override
			protected boolean targetHasNext() throws IndexException, InterruptedException {
				return realDataSource.hasNextAddData();
			}
		};
		deleteReader = new InnerReader(bufferCount) {
			@Override
			protected Object targetNext() throws IndexException, InterruptedException {
				return realDataSource.nextDeleteKey();
			}

			@Override
			protected boolean targetHasNext() throws IndexException, InterruptedException {
				return realDataSource.hasNextDeleteKey();
			}
		};
		readThread = new InnerReadThread();
		// Daemon, so a source that is never closed does not keep the JVM alive.
		readThread.setDaemon(true);
	}

	/**
	 *
	 * @param realDataSource 真正数据来源
	 * 最多缓存3000条数据
	 */
	public ConcurrencyDataSource(IndexDataSource realDataSource) {
		this(realDataSource,3000);
	}

	public boolean hasNextAddData() throws IndexException, InterruptedException {
		return appendReader.hasNext();
	}

	@SuppressWarnings("unchecked")
	public  Map<String, Object> nextAddData() throws IndexException, InterruptedException {
		return (Map<String, Object>) this.appendReader.next();
	}

	public boolean hasNextDeleteKey() throws IndexException, InterruptedException {
		return deleteReader.hasNext();
	}

	public String nextDeleteKey() throws IndexException, InterruptedException {
		return (String) deleteReader.next();
	}

	public String traceCurrentInfo() {
		return realDataSource.traceCurrentInfo() + ",Concurrency buffered count["
				+ "append:" + appendReader.getBufferedCount() + ","
				+ "delete:" + deleteReader.getBufferedCount() + "]";
	}

	public void reset() {
		realDataSource.reset();
	}

	public void open() throws IndexException {
		realDataSource.open();
	}

	public void close() {
		// Interrupting makes the read thread's blocked put or take throw, which ends its loop.
		readThread.interrupt();
		realDataSource.close();
	}

	private class InnerReadThread extends Thread {
		public InnerReadThread() {
			super ("Concurrency-Read-Thread[" + realDataSource + "]");
		}

		// 等待读取任务的 reader 队列
		private SynchronousQueue<InnerReader> readers = new SynchronousQueue<ConcurrencyDataSource.InnerReader>();
		public void run() {
			try {
				while (true) {
					// 一直等待，有任务后执行
					InnerReader reader = readers.take();
					// One thread serves the readers; a reader handed over while the running one's
					// queue is full is run by that one's put, before it goes on.
					reader.run();
				}
			} catch (InterruptedException e) {
				// 被关闭后停止循环
			}
		}
	}

	/**
	 * 实际的读取封装类
	 *
	 */
	protected abstract class InnerReader implements Runnable {
		// 数据缓存队列
		private BlockingQueue<Object> queue;

		// 上次读取但还没有被取走的数据
		private Object nextData;

		// 是否读取结束
		private boolean isEnd;

		// 是否已经开始读取
		private boolean started;

		/**
		 * 
		 * @param casheSize 缓存数据最大个数
		 */
		public InnerReader(int casheSize) {
			this.queue = new LinkedBlockingQueue<Object>(casheSize);
		}

		/**
		 * 已经缓存的数据个数
		 * @return 已经缓存的数据个数
		 */
		public int getBufferedCount() {
			return this.queue.size();
		}

		public boolean hasNext() throws InterruptedException, IndexException {
			startRead();
			if (nextData != null) {
				// 已经读取了一条，可以遍历
				return true;
			} else if (isEnd) {
				return false;
			} else {
				// 没有数据且没结束等待读
				Object v = queue.take();
				// Errors from the read thread arrive through the queue as values, in the same
				// order as the data.
				if(v instanceof Throwable){
					throw new IndexException((Throwable)v);
				}
				// An instance of exactly Object is the end marker put by run(); once seen, isEnd
				// stays true and later calls return false without blocking.
				if(v.getClass() == Object.class){
					isEnd = true;
					return false;
				}
				this.nextData = v;
				return true;
			}
		}

		@SuppressWarnings("unchecked")
		public <T> T next() throws IndexException, InterruptedException {
			startRead();
			if (nextData != null) {
				Object ret = this.nextData;
				this.nextData = null;
				return (T)ret;
			} else if (isEnd) {
				throw new IndexException("No more add data in this DataSource");
			} else {
				Object v = queue.take();
				if(v instanceof IndexException){
					throw (IndexException)v;
				}
				if(v instanceof Throwable){
					throw new IndexException((Throwable)v);
				}
				if(v.getClass() == Object.class){
					isEnd = true;
					throw new IndexException("No more add data in this DataSource");
				}
				return (T)v;
			}

		}

		// 开始读取数据
		private void startRead() {
			if (started) {
				return;
			}
			synchronized (this) {
				if (started) {
					return;
				}
				// Locked on the outer instance because both readers share one thread, which may be
				// started only once.
				synchronized (ConcurrencyDataSource.this) {
					if (!readTheadStarted) {
						readThread.start();
						readTheadStarted = true;
					}
				}
				try {
					// put on a SynchronousQueue blocks until the read thread takes it, so this
					// call waits until the previous reader's run() has finished or its queue is full.
					readThread.readers.put(this);
				} catch (InterruptedException e) {
					// Not handed over: the interrupt is kept, so the take() that follows throws.
					Thread.currentThread().interrupt();
					return;
				}
				started = true;
			}
		}

		/**
		 * 持续读取数据放入缓存，读完后放入一个结束标记对象
		 */
		public void run() {
			try {
				while(targetHasNext()){
					put(targetNext());
				}
				put(new Object());
			} catch (IndexException | RuntimeException e) {
				try {
					put(e);
				} catch (InterruptedException e1) {
				}
			} catch (InterruptedException e) {
				// Sets the flag again so the next readers.take() throws at once and the read
				// thread exits.
				readThread.interrupt();
			}
		}

		/**
		 * While the queue is full, a reader waiting to be handed over is run on this thread, so
		 * asking for it before this one is drained does not hang.
		 */
		private void put(Object v) throws InterruptedException {
			while (!queue.offer(v, 100, TimeUnit.MILLISECONDS)) {
				InnerReader waiting = readThread.readers.poll();
				if (waiting != null) {
					waiting.run();
				}
			}
		}

		protected abstract boolean targetHasNext() throws IndexException,
				InterruptedException;

		protected abstract Object targetNext() throws IndexException,
				InterruptedException;
	}
}
