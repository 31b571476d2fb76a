package com.lc.ibps.base.framework.executor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 替身（stubs）：替代平台框架的多任务执行器：先按名称登记任务，start() 把全部任务提交到给定线程池
 * （任务只在池中线程上执行），waitForTasks() 等待全部完成并收集结果：任务名到任务返回或抛出的异常，成功为 null。
 */
public class MultiTaskExecutor {
	private static final Logger LOGGER = LoggerFactory.getLogger(MultiTaskExecutor.class);

	private final String name;
	private final ExecutorService executorService;
	private final Map<String, Callable<Exception>> tasks = new LinkedHashMap<String, Callable<Exception>>();
	private final Map<String, Future<Exception>> futures = new LinkedHashMap<String, Future<Exception>>();
	private final Map<String, Exception> results = new LinkedHashMap<String, Exception>();
	private boolean started;

	public MultiTaskExecutor(String name, ExecutorService executorService) {
		this.name = name;
		this.executorService = executorService;
	}

	/** 登记任务；任务名须唯一，且须在 start() 之前登记。 */
	public synchronized void addTask(String taskName, Callable<Exception> task) {
		if (started) {
			throw new IllegalStateException("执行器【" + name + "】已启动，不能再添加任务【" + taskName + "】");
		}
		if (tasks.containsKey(taskName)) {
			throw new IllegalArgumentException("执行器【" + name + "】中任务名【" + taskName + "】重复");
		}
		tasks.put(taskName, task);
	}

	/** 把全部任务提交到线程池；线程池拒绝的任务以拒绝异常作为其结果。 */
	public synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		for (Map.Entry<String, Callable<Exception>> entry : tasks.entrySet()) {
			try {
				futures.put(entry.getKey(), executorService.submit(entry.getValue()));
			} catch (RejectedExecutionException e) {
				LOGGER.warn("执行器【{}】的任务【{}】被线程池拒绝：{}", name, entry.getKey(), e.getMessage());
				results.put(entry.getKey(), e);
			}
		}
	}

	/** 等待全部任务结束；全部任务都返回 null 且未抛出异常时为 true。未启动时先启动。 */
	public synchronized boolean waitForTasks() {
		start();
		boolean success = true;
		for (String taskName : tasks.keySet()) {
			Future<Exception> future = futures.get(taskName);
			if (future == null) {
				// 已被线程池拒绝
				success = false;
				continue;
			}
			Exception result;
			try {
				result = future.get();
			} catch (ExecutionException e) {
				Throwable cause = e.getCause();
				result = cause instanceof Exception ? (Exception) cause : new RuntimeException(cause);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				result = e;
			}
			results.put(taskName, result);
			if (result != null) {
				success = false;
				LOGGER.debug("执行器【{}】的任务【{}】失败：{}", name, taskName, result.getMessage());
			}
		}
		return success;
	}

	/** 任务名到任务返回或抛出的异常（成功为 null），按登记顺序。 */
	public synchronized Map<String, Exception> getResults() {
		return new LinkedHashMap<String, Exception>(results);
	}
}
