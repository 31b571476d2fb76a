package com.lc.ibps.base.core.util;

import org.springframework.core.convert.support.DefaultConversionService;

/**
 * 替身（stubs）：替代平台框架的类型转换工具。
 */
public class ConvertUtil {
	public static Object convertValueIfNecessary(Object value, Class<?> type) {
		return value == null ? null : DefaultConversionService.getSharedInstance().convert(value, type);
	}
}
