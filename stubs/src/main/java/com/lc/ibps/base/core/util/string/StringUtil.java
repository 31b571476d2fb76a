package com.lc.ibps.base.core.util.string;

/**
 * 替身（stubs）：替代平台框架的字符串工具。
 */
public class StringUtil {
	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static String build(Object... parts) {
		StringBuilder sb = new StringBuilder();
		for (Object part : parts) {
			sb.append(part);
		}
		return sb.toString();
	}

	public static String[] split(String s, String separator) {
		return isEmpty(s) ? new String[0] : s.split(java.util.regex.Pattern.quote(separator));
	}
}
