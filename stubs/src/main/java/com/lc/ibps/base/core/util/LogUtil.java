package com.lc.ibps.base.core.util;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.MDC;

/**
 * 替身（stubs）：替代平台框架的日志工具。
 */
public class LogUtil {
	/** 当前线程 MDC 的副本。 */
	public static Map<String, String> getMDC() {
		Map<String, String> map = MDC.getCopyOfContextMap();
		return map == null ? new HashMap<String, String>() : map;
	}

	public static void debug(Logger logger, String format, Object... args) {
		if (logger.isDebugEnabled()) {
			logger.debug(format, args);
		}
	}

	public static void warn(Logger logger, String format, Object... args) {
		logger.warn(format, args);
	}
}
