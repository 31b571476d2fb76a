/*
 * Defines three counter-sign privilege modes, each with a key and a label, read through getKey and
 * getLabel.
 */
package com.lc.ibps.bpmn.api.constant;

/**
 * 会签特权：全部特权、直接处理（一票决定会签结果）、补签。
 */
public enum PrivilegeMode {
	ALL("all", "全部特权"), DIRECT("direct", "直接处理"), ADD_SIGN("addSign", "补签");

	private final String key;
	private final String label;

	PrivilegeMode(String key, String label) {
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
