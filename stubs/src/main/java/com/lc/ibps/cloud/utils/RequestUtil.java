package com.lc.ibps.cloud.utils;

import javax.servlet.http.HttpServletRequest;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.entity.APIRequest;

/**
 * 替身（stubs）：替代平台框架的请求参数读取工具。
 */
public class RequestUtil {
	public static String getString(APIRequest request, String key) {
		return request.getParameter(key);
	}

	public static String getString(APIRequest request, String key, String defaultValue) {
		String value = request.getParameter(key);
		return StringUtil.isBlank(value) ? defaultValue : value;
	}

	public static int getInt(APIRequest request, String key, int defaultValue) {
		String value = request.getParameter(key);
		return StringUtil.isBlank(value) ? defaultValue : Integer.parseInt(value.trim());
	}

	public static boolean getBoolean(APIRequest request, String key, boolean defaultValue) {
		String value = request.getParameter(key);
		return StringUtil.isBlank(value) ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	/** 逗号分隔的取值；缺省为空数组。 */
	public static String[] getStringAryByStr(APIRequest request, String key) {
		return StringUtil.split(request.getParameter(key), ",");
	}

	public static String getIpAddr(HttpServletRequest request) {
		if (request == null) {
			return null;
		}
		String ip = request.getHeader("X-Forwarded-For");
		return StringUtil.isNotBlank(ip) ? ip.split(",")[0].trim() : request.getRemoteAddr();
	}
}
