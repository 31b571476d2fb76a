package com.lc.ibps.base.saas.token;

/**
 * 替身（stubs）：替代平台框架的租户令牌接口：为后台任务取访问令牌。
 */
public interface ITenantTokenService {
	String getAccessToken();
}
