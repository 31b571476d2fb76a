package com.lc.ibps.base.framework.persistence.entity;

import java.io.Serializable;

/**
 * 替身（stubs）：替代平台框架的持久化对象基类：字符串主键 id（列 ID_）。
 */
public abstract class AbstractPo implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
