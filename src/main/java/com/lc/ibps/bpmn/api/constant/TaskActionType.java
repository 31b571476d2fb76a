/*
 * Defines the four task actions, a subset of ActionType with the same keys: agree, oppose,
 * abandon, reject.
 */
package com.lc.ibps.bpmn.api.constant;

/**
 * 任务办理动作（与 ActionType 的同名动作键相同）。
 */
public enum TaskActionType {
	AGREE("agree", "同意"), OPPOSE("oppose", "反对"), ABANDON("abandon", "弃权"), REJECT("reject", "驳回");

	private final String key;
	private final String label;

	TaskActionType(String key, String label) {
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
