/*
 * Runs ConcurrencyDataSource's read loop as a task on a supplied ExecutorService instead of a
 * dedicated thread. close() then cancels that task.
 */
package cn.melneria.search.common.concurrency;

import cn.melneria.search.common.IndexDataSource;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class ExeServDataSource extends ConcurrencyDataSource {
	private ExecutorService service;
	private Future<?> future;

	public ExeServDataSource(IndexDataSource realDataSource, ExecutorService service) {
		super(realDataSource);
		this.service = service;
	}

	public ExeServDataSource(IndexDataSource realDataSource, int bufferCount, ExecutorService service) {
		super(realDataSource, bufferCount);
		this.service = service;
	}

	protected void startRunner(Runnable runner) {
		this.future = service.submit(runner);
	}

	protected void interruptRuner() {
		if (future != null) {
			try {
				// cancel(true) interrupts the running task, which ends the read loop through its
				// InterruptedException path.
				future.cancel(true);
			} catch (CancellationException e) {
				// Do nothing
			}
		}
	}
}
