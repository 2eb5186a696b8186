/*
 * Buffers an IndexDataSource through one background read thread, so the consumer takes add data
 * and delete keys from bounded queues while the source keeps reading. Each of the two readers
 * starts on its first next(): the outer instance starts the read thread once, and the reader is
 * handed to that thread, which runs readers one at a time. A reader pulls from the real source
 * into its queue until null, then queues an end marker; errors are queued too and rethrown by
 * next(). Batched sources end the add side with a fetch-again flag, and fetchAgain() then rearms
 * both readers for the next batch.
 */
package cn.melneria.search.common.concurrency;

import cn.melneria.search.common.IndexDataSource;
import cn.melneria.search.common.IndexException;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;

public class ConcurrencyDataSource implements IndexDataSource {
	private IndexDataSource realDataSource;
	private InnerReader appendReader;
	private InnerReader deleteReader;
	private InnerReadRunner readRunner;
	/**
	 * Sentinel compared by identity; since its class is exactly Object, next() must tell it apart
	 * from the end marker.
	 */
	private Object fecthAgainFlag = new Object();
	/**
	 * Set by the consumer in nextAddData when the flag arrives and cleared by fetchAgain.
	 */
	private boolean needFetchAgain = false;
	private Thread readThread = null;
	/**
	 * Guarded by the lock on this outer instance in startRead, so the read thread is started once
	 * per instance.
	 */
	private boolean readTheadStarted;
	/**
	 * Capacity of each reader's queue; the default constructor passes 3000.
	 */
	private int bufferCount;

	public ConcurrencyDataSource(IndexDataSource realDataSource, int bufferCount) {
		this.realDataSource = realDataSource;
		this.bufferCount=bufferCount;
		initReader();
	}

	private void initReader() {
		appendReader = new InnerReader(bufferCount) {
			protected Object targetNext() throws IndexException, InterruptedException {
				Object ret = realDataSource.nextAddData();
				// The real source's fetchAgain() is asked from the read thread; when it says yes,
				// the flag replaces null so the add pass stops without ending the reader.
				if (ret == null && realDataSource.fetchAgain()) {
					return fecthAgainFlag;
				}
				return ret;
			}
		};

		deleteReader = new InnerReader(bufferCount) {
			protected Object targetNext() throws IndexException, InterruptedException {
				return realDataSource.nextDeleteKey();
			}
		};
		readRunner = new InnerReadRunner();
	}

	public ConcurrencyDataSource(IndexDataSource realDataSource) {
		this(realDataSource,3000);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> nextAddData() throws IndexException, InterruptedException {
		Object obj = appendReader.next();
		if (obj == fecthAgainFlag) {
			needFetchAgain = true;
			return null;
		} else {
			return (Map<String, Object>) obj;
		}
	}

	@Override
	public Object nextDeleteKey() throws IndexException, InterruptedException {
		return deleteReader.next();
	}

	@Override
	public String traceCurrentInfo() {
		return realDataSource.traceCurrentInfo() + ",Concurrency buffered count[append:" + appendReader.getBufferedCount() + ",delete:"
				+ deleteReader.getBufferedCount() + "]";
	}

	@Override
	public void open() throws IndexException {
		realDataSource.open();
	}

	@Override
	public void close() {
		interruptRuner();
		realDataSource.close();
	}

	/**
	 * Daemon thread, so a pending read does not keep the JVM alive; subclasses may run the loop
	 * elsewhere.
	 */
	protected void startRunner(Runnable runner) {
		readThread = new Thread(runner, "Concurrency-Read-Thread[" + realDataSource + "]");
		readThread.setDaemon(true);
		readThread.start();
	}

	protected void interruptRuner() {
		if (readThread != null) {
			readThread.interrupt();
		}
	}

	private class InnerReadRunner implements Runnable {
		/**
		 * put() blocks until run() takes the reader, so a second reader waits while the thread is
		 * still busy with the first.
		 */
		private SynchronousQueue<InnerReader> readers=new SynchronousQueue<InnerReader>();
		public void run() {
			try {
				while(true) {
					InnerReader reader=readers.take();
					// Runs inline; the next take() only happens after this reader has queued its
					// end marker or flag, failed, or been interrupted.
					reader.run();
				}
			} catch (InterruptedException e) {
				//DO nothing
			}
		}
	}

	protected abstract class InnerReader implements Runnable {
		private BlockingQueue<Object> queue;
		private boolean isEnd;
		private boolean started;

		public InnerReader(int bufferCount) {
			// Bounded: run() blocks in put() once bufferCount items wait for the consumer.
			queue = new LinkedBlockingQueue<Object>(bufferCount);
		}

		public int getBufferedCount() {
			return queue.size();
		}

		public Object next() throws InterruptedException, IndexException {
			// After the end marker every call returns null without blocking.
			if (isEnd) {
				return null;
			}
			startRead();
			Object v = queue.take();
			// Values whose class is exactly Object count as markers, so the real source must never
			// return a bare Object as data.
			if (v instanceof Throwable) {
				throw new IndexException((Throwable) v);
			} else if (v.getClass() == Object.class) {
				// The fetch-again flag goes back to nextAddData; only the end marker ends the reader.
				if (v == fecthAgainFlag) {
					return v;
				}
				isEnd = true;
				return null;
			} else {
				return v;
			}
		}

		private void startRead() {
			// Unlocked fast path; the check is repeated under the lock so two callers cannot hand
			// the same reader over twice.
			if (started) {
				return;
			}
			synchronized (this) {
				if (started) {
					return;
				}
				synchronized (ConcurrencyDataSource.this) {
					if (!readTheadStarted) {
						startRunner(readRunner);
						readTheadStarted = true;
					}
				}
				try {
					readRunner.readers.put(this);
				} catch (InterruptedException e) {
					// Not handed over: the interrupt is kept, so the take() that follows throws.
					Thread.currentThread().interrupt();
					return;
				}
				started = true;
			}
		}

		public void run() {
			try {
				Object v = null;
				boolean end=true;
				// Holds the thread while the queue is full, which throttles the real source to the
				// consumer's pace.
				while ((v = targetNext()) != null) {
					queue.put(v);
					// No end marker here, so the next batch can hand this reader to the read thread
					// again.
					if(v==fecthAgainFlag) {
						end=false;
						break;
					}
				}
				if (end) {
					// A fresh plain Object is the end marker; next() sees it is not the flag and
					// marks the reader ended.
					queue.put(new Object());
				}
			} catch (IndexException | RuntimeException e) {
				try {
					// Queued so the consumer gets it as an IndexException from next() instead of
					// waiting forever.
					queue.put(e);
				} catch (InterruptedException e1) {
					// Do nothing
				}
			} catch (InterruptedException e) {
				// Interrupted while reading or waiting on a full queue: the whole read loop is
				// stopped too.
				interruptRuner();
			}
		}

		protected abstract Object targetNext() throws IndexException, InterruptedException;
	}

	@Override
	public boolean fetchAgain() throws IndexException {
		if (needFetchAgain) {
			needFetchAgain = false;
			// The delete pass of the last batch ended this reader; the next batch reads it again.
			// Both readers are handed to the read thread when they are next read, as for the first
			// batch.
			deleteReader.isEnd = false;
			deleteReader.started = false;
			// The append reader never set isEnd, since the flag does not end it, so only its
			// started flag needs resetting.
			appendReader.started = false;
			return true;
		}
		return false;
	}
}
