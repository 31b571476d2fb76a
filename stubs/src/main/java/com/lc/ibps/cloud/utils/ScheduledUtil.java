package com.lc.ibps.cloud.utils;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 替身（stubs）：替代平台框架的定时任务工具：建立以名称前缀命名守护线程的定时线程池，按固定频率执行任务。
 * 单次执行抛出的异常只记日志，不影响后续执行。
 */
public class ScheduledUtil {
	private static final Logger LOGGER = LoggerFactory.getLogger(ScheduledUtil.class);

	/** 建立线程池并以固定频率执行 task.apply(null)，返回该线程池（调用方可关闭）。 */
	public static ScheduledExecutorService createAndRunningScheduledThreadPoolExecutor(int corePoolSize, String threadNamePrefix, long initialDelay, long period, TimeUnit unit, Function<Void, Void> task) {
		AtomicInteger counter = new AtomicInteger();
		ThreadFactory factory = runnable -> {
			Thread thread = new Thread(runnable, threadNamePrefix + "-" + counter.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		};
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(Math.max(1, corePoolSize), factory);
		executor.scheduleAtFixedRate(() -> {
			try {
				task.apply(null);
			} catch (Throwable e) {
				// 定时线程池中抛出的异常会终止后续执行，故在此吞掉并记录
				LOGGER.error("定时任务【{}】执行出错：{}", threadNamePrefix, e.getMessage(), e);
			}
		}, initialDelay, period, unit);
		return executor;
	}
}
