/*
 * Bean for one row of BPM_TRIGER_FLOW, holding the four strings that tie a definition node and an
 * action to the key of a flow to start. The class only stores them and starts nothing itself. Each
 * of the four may be null, and none is validated.
 */
package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * 节点触发流程（表 BPM_TRIGER_FLOW）：在定义 defId 的节点 nodeId 上办理动作 action（自定义动作为其别名）时启动 key 为 trigerFlowKey 的流程。
 */
public class BpmTrigerFlowPo extends AbstractPo {
	private static final long serialVersionUID = 1L;

	private String defId;
	private String nodeId;
	/**
	 * Compared as a plain string; for a custom action it holds that action's alias.
	 */
	private String action;
	private String trigerFlowKey;

	public String getDefId() {
		return defId;
	}

	public void setDefId(String defId) {
		this.defId = defId;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getTrigerFlowKey() {
		return trigerFlowKey;
	}

	public void setTrigerFlowKey(String trigerFlowKey) {
		this.trigerFlowKey = trigerFlowKey;
	}
}
