/*
 * Node definition that adds the key of the called process to the shared node fields.
 */
package com.lc.ibps.bpmn.api.model.node;

/**
 * 外部子流程节点：flowKey 为被调用流程的定义 key。
 */
public class CallActivityNodeDefine extends BaseBpmNodeDefine {
	private static final long serialVersionUID = 1L;

	private String flowKey;

	public String getFlowKey() {
		return flowKey;
	}

	public void setFlowKey(String flowKey) {
		this.flowKey = flowKey;
	}
}
