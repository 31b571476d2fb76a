package com.lc.ibps.base.db.tenant.utils;

import java.io.Serializable;

/**
 * 替身（stubs）：替代平台框架的租户对象：ID与数据源别名。
 */
public class TenantObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String dsAlias;

	public TenantObject() {
	}

	public TenantObject(String id, String dsAlias) {
		this.id = id;
		this.dsAlias = dsAlias;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDsAlias() {
		return dsAlias;
	}

	public void setDsAlias(String dsAlias) {
		this.dsAlias = dsAlias;
	}
}
