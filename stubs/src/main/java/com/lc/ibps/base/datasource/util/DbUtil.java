package com.lc.ibps.base.datasource.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceUtils;

import com.lc.ibps.base.core.util.AppUtil;

/**
 * 替身（stubs）：替代平台框架的数据库工具：当前数据库类型取自 Spring 数据源的元数据（产品名小写，如 h2），首次读取后缓存。
 */
public class DbUtil {
	private static volatile String dbType;

	public static String getCurDBtype() {
		if (dbType == null) {
			synchronized (DbUtil.class) {
				if (dbType == null) {
					DataSource dataSource = AppUtil.getBean(DataSource.class);
					Connection connection = DataSourceUtils.getConnection(dataSource);
					try {
						dbType = connection.getMetaData().getDatabaseProductName().toLowerCase(Locale.ROOT);
					} catch (SQLException e) {
						throw new IllegalStateException("读取数据库类型出错：" + e.getMessage(), e);
					} finally {
						DataSourceUtils.releaseConnection(connection, dataSource);
					}
				}
			}
		}
		return dbType;
	}
}
