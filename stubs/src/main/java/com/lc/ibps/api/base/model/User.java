package com.lc.ibps.api.base.model;

/**
 * 替身（stubs）：替代平台框架的当前用户接口。
 */
public interface User {
	String getUserId();

	String getAccount();

	String getFullname();

	boolean isSuper();
}
