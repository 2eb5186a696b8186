/*
 * Creates threads named freq-index-runner-1, -2 and so on; the atomic counter keeps the numbers
 * unique when threads are requested at once.
 */
package cn.melneria.search.common.freqindex;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 索引任务执行线程的工厂，线程按序号命名以便在日志中辨认
 */
public class FreqIndexThreadFactory implements ThreadFactory {

	private final AtomicInteger threadNumber = new AtomicInteger(1);

	public Thread newThread(Runnable r) {
		return new Thread(r, "freq-index-runner-" + threadNumber.getAndIncrement());
	}
}
