/*
 * Mutable, serializable BpmIdentity implementation built either empty or from an ID, a name and a
 * type.
 */
package com.lc.ibps.bpmn.api.model.identity;

import java.io.Serializable;

/**
 * 流程执行人。
 */
public class DefaultBpmIdentity implements BpmIdentity, Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	/**
	 * Only the no-argument constructor leaves the type as TYPE_EMPLOYEE; the three-argument
	 * constructor stores whatever type it is given, including null.
	 */
	private String type = TYPE_EMPLOYEE;

	public DefaultBpmIdentity() {
	}

	public DefaultBpmIdentity(String id, String name, String type) {
		this.id = id;
		this.name = name;
		this.type = type;
	}

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
