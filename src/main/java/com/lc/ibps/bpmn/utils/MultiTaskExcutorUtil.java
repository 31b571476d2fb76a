package com.lc.ibps.bpmn.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 多任务执行的线程池：每次调用都得到新的线程池（外层任务里再建内层任务时不会互相占满而死锁）。
 */
public class MultiTaskExcutorUtil {
	public static ExecutorService getDefaultExcutorService(int threads) {
		return Executors.newFixedThreadPool(Math.max(1, threads));
	}
}
