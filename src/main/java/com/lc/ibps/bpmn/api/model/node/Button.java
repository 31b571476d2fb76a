/*
 * Serializable pair of an alias and a display name for one node button.
 */
package com.lc.ibps.bpmn.api.model.node;

import java.io.Serializable;

/**
 * 节点按钮：别名（即动作）与名称。
 */
public class Button implements Serializable {
	private static final long serialVersionUID = 1L;

	private String alias;
	private String name;

	/**
	 * The no-argument constructor leaves alias and name null, so the button can be filled through
	 * its setters afterwards.
	 */
	public Button() {
	}

	public Button(String alias, String name) {
		this.alias = alias;
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
