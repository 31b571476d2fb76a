package com.lc.ibps.api.base.query;

/**
 * 替身（stubs）：替代平台框架的查询操作符。
 */
public enum QueryOP {
	EQUAL, IN
}
