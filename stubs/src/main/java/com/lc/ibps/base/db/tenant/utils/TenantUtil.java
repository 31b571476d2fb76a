package com.lc.ibps.base.db.tenant.utils;

import com.lc.ibps.base.core.util.AppUtil;

/**
 * 替身（stubs）：替代平台框架的多租户工具：是否启用多租户（配置 com.lc.ibps.tenant.enabled，默认 false）、
 * 租户提供者ID（配置 com.lc.ibps.tenant.provider-id，默认 default），以及租户数据源别名的拼法。
 */
public class TenantUtil {
	private static final String ENABLED_KEY = "com.lc.ibps.tenant.enabled";
	private static final String PROVIDER_ID_KEY = "com.lc.ibps.tenant.provider-id";

	public static boolean isTenantEnabled() {
		return AppUtil.getProperty(ENABLED_KEY, Boolean.class, Boolean.FALSE);
	}

	public static String getProviderId() {
		return AppUtil.getProperty(PROVIDER_ID_KEY, "default");
	}

	/**
	 * 替身（stubs）：租户模式（schema）工具。
	 */
	public static class TenantSchemaUtil {
		/** 租户的数据源别名：未启用多租户时为空串，否则为 提供者ID_租户ID。 */
		public static String getRealDsAlias(String tenantId, String providerId) {
			if (!isTenantEnabled()) {
				return "";
			}
			return providerId + "_" + tenantId;
		}
	}
}
