package com.lc.ibps.base.saas.context;

import com.lc.ibps.base.db.tenant.utils.TenantObject;

/**
 * 替身（stubs）：替代平台框架的租户上下文。本服务不启用多租户：当前租户仅为线程内设定的值。
 * 后台任务可强制指定租户对象：强制期间当前租户ID即该租户的ID，数据源别名取自该租户；清除强制后恢复线程原先设定的租户ID。
 */
public class TenantContext {
	private static final ThreadLocal<String> TENANT = new ThreadLocal<String>();
	private static final ThreadLocal<TenantObject> FORCED = new ThreadLocal<TenantObject>();

	public static String getCurrentTenantId() {
		TenantObject forced = FORCED.get();
		return forced != null ? forced.getId() : TENANT.get();
	}

	public static void setCurrentTenantId(String tenantId) {
		TENANT.set(tenantId);
	}

	/** 清除当前线程的租户ID与强制指定的租户。 */
	public static void clear() {
		TENANT.remove();
		FORCED.remove();
	}

	/** 强制指定当前线程的租户；为 null 时等同清除强制。 */
	public static void forceTenantObject(TenantObject tenant) {
		if (tenant == null) {
			FORCED.remove();
		} else {
			FORCED.set(tenant);
		}
	}

	public static void clearForceTenantObject() {
		FORCED.remove();
	}

	/** 强制指定的租户的数据源别名；未强制时为 null。 */
	public static String getTenantDsAlias() {
		TenantObject forced = FORCED.get();
		return forced == null ? null : forced.getDsAlias();
	}
}
