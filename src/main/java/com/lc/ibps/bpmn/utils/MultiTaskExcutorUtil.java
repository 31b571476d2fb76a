/*
 * Creates a fixed-size thread pool for a batch of parallel tasks.
 */
package com.lc.ibps.bpmn.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 多任务执行的线程池：每次调用都得到新的线程池（外层任务里再建内层任务时不会互相占满而死锁）。
 * 调用方不关闭线程池，所以线程空闲一段时间后自行结束，用完的线程池不会留下线程。
 */
public class MultiTaskExcutorUtil {
	private static final long KEEP_ALIVE_SECONDS = 30;

	public static ExecutorService getDefaultExcutorService(int threads) {
		// Zero or a negative thread count still gives a one-thread pool, because
		// ThreadPoolExecutor rejects a maximum size below one.
		int size = Math.max(1, threads);
		// With an unbounded queue the pool never grows past size; extra tasks wait in the queue
		// instead of being rejected.
		ThreadPoolExecutor pool = new ThreadPoolExecutor(size, size, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		// Core threads also end after 30 idle seconds.
		pool.allowCoreThreadTimeOut(true);
		return pool;
	}
}
