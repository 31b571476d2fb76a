/*
 * Lists the operation-log types, each with a key and a label. Keys are read through getKey.
 */
package com.lc.ibps.bpmn.api.constant;

/**
 * 流程操作日志类型。
 */
public enum BpmOperTypeEnum {
	FLOW_IMAGE("flowImage", "查看流程图"),
	/**
	 * The key suspend equals the key of ProcInstStatus.STATUS_SUSPEND.
	 */
	SUSPEND("suspend", "挂起"),
	RECOVER("recover", "恢复");

	private final String key;
	private final String label;

	BpmOperTypeEnum(String key, String label) {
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
