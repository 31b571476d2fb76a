package com.lc.ibps.base.datasource.dynamic;

/**
 * 替身（stubs）：替代平台框架的动态数据源上下文。
 * 本服务只有一个数据源，不按别名切换连接：选用的别名与数据库类型都不需记录，始终使用默认数据源。
 */
public class DbContextHolder {
	/** 替身只有一个数据源，不切换也不记录别名。 */
	public static void setDataSource(String alias, String dbType) {
	}
}
