package com.lc.ibps.base.core.util;

import java.util.Map;

/**
 * 替身（stubs）：替代平台框架的 Map 取值工具。
 */
public class MapUtil {
	public static Object get(Map<String, ?> map, String key) {
		return map == null ? null : map.get(key);
	}

	/** 取值，缺省时为默认值；给定类型时按类型转换。 */
	@SuppressWarnings("unchecked")
	public static <T> T get(Map<String, ?> map, String key, T defaultValue, Class<T> type) {
		Object value = get(map, key);
		if (value == null) {
			return defaultValue;
		}
		return type == null ? (T) value : (T) ConvertUtil.convertValueIfNecessary(value, type);
	}

	public static String getString(Map<String, ?> map, String key) {
		return getString(map, key, null);
	}

	public static String getString(Map<String, ?> map, String key, String defaultValue) {
		Object value = get(map, key);
		return value == null ? defaultValue : value.toString();
	}
}
