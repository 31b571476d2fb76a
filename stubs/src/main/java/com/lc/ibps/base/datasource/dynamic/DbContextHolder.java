package com.lc.ibps.base.datasource.dynamic;

import com.lc.ibps.base.core.util.string.StringUtil;

/**
 * 替身（stubs）：替代平台框架的动态数据源上下文：记录当前线程选用的数据源别名。
 * 本服务只有一个数据源，不按别名切换连接：别名只记在线程内供查询，数据库类型不需记录；
 * 别名为空时保持当前（默认）数据源不变。
 */
public class DbContextHolder {
	private static final ThreadLocal<String> ALIAS = new ThreadLocal<String>();

	public static void setDataSource(String alias, String dbType) {
		if (StringUtil.isBlank(alias)) {
			return;
		}
		ALIAS.set(alias);
	}

	/** 当前线程选用的数据源别名；未选用时为 null（即默认数据源）。 */
	public static String getDataSource() {
		return ALIAS.get();
	}
}
