/*
 * Defines three jump modes, each pairing a lowercase key with a label. The keys are read through
 * getKey.
 */
package com.lc.ibps.bpmn.api.constant;

/**
 * 节点跳转方式：普通（按连线与条件）、选择路径、自由跳转。
 */
public enum JumpType {
	COMMON("common", "普通"), SELECT("select", "选择路径"), FREE("free", "自由跳转");

	private final String key;
	private final String label;

	JumpType(String key, String label) {
		this.key = key;
		this.label = label;
	}

	public String getKey() {
		return key;
	}

	public String getLabel() {
		return label;
	}
}
