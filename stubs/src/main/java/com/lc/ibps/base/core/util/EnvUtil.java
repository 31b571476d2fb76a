package com.lc.ibps.base.core.util;

import org.springframework.core.env.Environment;

/**
 * 替身（stubs）：替代平台框架的环境配置工具：按类型读取配置项，缺省时取默认值。
 */
public class EnvUtil {
	/** 读取配置项并转换为指定类型；未配置（或没有环境）时返回默认值。 */
	public static <T> T getProperty(Environment env, String key, Class<T> type, T defaultValue) {
		if (env == null) {
			return defaultValue;
		}
		return env.getProperty(key, type, defaultValue);
	}
}
