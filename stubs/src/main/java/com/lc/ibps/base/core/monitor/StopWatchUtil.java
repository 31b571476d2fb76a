package com.lc.ibps.base.core.monitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.util.StopWatch;

/**
 * 替身（stubs）：替代平台框架的耗时监控：按 localId 记录各阶段耗时，结束时按初始化的日志级别输出。
 */
public class StopWatchUtil {
	private static final Logger logger = LoggerFactory.getLogger(StopWatchUtil.class);
	private static final Map<String, Object[]> WATCHES = new ConcurrentHashMap<String, Object[]>();

	public static void initAndStartLocal(String localId, Level level, String step, String taskName) {
		StopWatch watch = new StopWatch(step);
		watch.start(taskName);
		WATCHES.put(localId, new Object[] { watch, level });
	}

	public static void stopAndStartNewLocal(String localId, String step, String taskName) {
		Object[] entry = WATCHES.get(localId);
		if (entry == null) {
			return;
		}
		StopWatch watch = (StopWatch) entry[0];
		if (watch.isRunning()) {
			watch.stop();
		}
		watch.start(taskName);
	}

	public static void stopAndPrintLocal(String localId, String step) {
		Object[] entry = WATCHES.remove(localId);
		if (entry == null) {
			return;
		}
		StopWatch watch = (StopWatch) entry[0];
		if (watch.isRunning()) {
			watch.stop();
		}
		Level level = (Level) entry[1];
		String text = watch.prettyPrint();
		switch (level) {
		case ERROR: logger.error(text); break;
		case WARN: logger.warn(text); break;
		case INFO: logger.info(text); break;
		case TRACE: logger.trace(text); break;
		default: logger.debug(text);
		}
	}
}
