package com.lc.ibps.base.saas.token.impl;

import java.util.UUID;

import org.springframework.stereotype.Service;

import com.lc.ibps.base.saas.token.ITenantTokenService;

/**
 * 替身（stubs）：租户令牌接口的本地实现。本服务不重建多租户与登录认证：后台任务所用的令牌为
 * 前缀 “local-” 加启动时生成一次的随机 UUID，整个进程内不变；不向认证中心申请，也不被任何服务校验。
 */
@Service
public class LocalTenantTokenService implements ITenantTokenService {
	private final String token = "local-" + UUID.randomUUID().toString().replace("-", "");

	@Override
	public String getAccessToken() {
		return token;
	}
}
