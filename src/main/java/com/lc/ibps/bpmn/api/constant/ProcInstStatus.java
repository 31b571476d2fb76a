/*
 * Lists the five instance states, each with a key and a label. Keys are read through getKey.
 */
package com.lc.ibps.bpmn.api.constant;

/**
 * 流程实例状态。
 */
public enum ProcInstStatus {
	STATUS_DRAFT("draft", "草稿"),
	STATUS_RUNNING("running", "运行中"),
	STATUS_SUSPEND("suspend", "挂起"),
	STATUS_END("end", "结束"),
	/**
	 * Its key manualend is also the key of NodeStatus.MANUAL_END.
	 */
	STATUS_MANUAL_END("manualend", "人工结束");

	private final String key;
	private final String label;

	ProcInstStatus(String key, String label) {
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
