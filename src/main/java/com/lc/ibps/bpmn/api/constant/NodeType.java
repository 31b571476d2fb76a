/*
 * Lists the node kinds of a flow, each with a key and a label. isGateway groups the three gateway
 * kinds.
 */
package com.lc.ibps.bpmn.api.constant;

/**
 * 流程节点类型。
 */
public enum NodeType {
	START("start", "开始事件"),
	END("end", "结束事件"),
	USERTASK("userTask", "用户任务"),
	SIGNTASK("signTask", "会签任务"),
	SERVICETASK("serviceTask", "自动任务"),
	EXCLUSIVEGATEWAY("exclusiveGateway", "排他网关"),
	INCLUSIVEGATEWAY("inclusiveGateway", "包含网关"),
	PARALLELGATEWAY("parallelGateway", "并行网关"),
	SUBPROCESS("subProcess", "内嵌子流程"),
	CALLACTIVITY("callActivity", "外部子流程");

	private final String key;
	private final String label;

	NodeType(String key, String label) {
		this.key = key;
		this.label = label;
	}

	public String getKey() {
		return key;
	}

	public String getLabel() {
		return label;
	}

	/** 是否为网关（排他、包含、并行）。 */
	public boolean isGateway() {
		// Compares by identity, which works because each enum constant is a single instance. For
		// example, PARALLELGATEWAY gives true, while SUBPROCESS and CALLACTIVITY give false.
		return this == EXCLUSIVEGATEWAY || this == INCLUSIVEGATEWAY || this == PARALLELGATEWAY;
	}
}
