package com.lc.ibps.base.framework.persistence.entity;

import java.io.Serializable;

import com.lc.ibps.api.base.model.User;

/**
 * 替身（stubs）：替代平台框架的上下文快照：当前用户、访问令牌与租户ID，
 * 用于把当前线程的登录上下文交给其它线程（由 ContextUtil.getContextVo 取得、setContextVo 装入）。
 */
public class ContextModelVo implements Serializable {
	private static final long serialVersionUID = 1L;

	private User user;
	private String accessToken;
	private String tenantId;

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}
}
