/*
 * Per-node jump settings keyed by definition ID and node ID. Both range fields are raw strings, so
 * any splitting into node IDs happens in the code that reads them.
 */
package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * 节点跳转范围（表 BPM_DEFINE_JUMP_RANGE）：jumpRange 为自由跳转可选的节点ID，rejectJumpRange 为驳回可选的节点ID（逗号分隔）。
 */
public class BpmDefineJumpRangePo extends AbstractPo {
	private static final long serialVersionUID = 1L;

	private String defId;
	private String nodeId;
	private String jumpRange;
	/**
	 * Held apart from jumpRange, so the reject targets and the free-jump targets of one node can
	 * differ.
	 */
	private String rejectJumpRange;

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

	public String getJumpRange() {
		return jumpRange;
	}

	public void setJumpRange(String jumpRange) {
		this.jumpRange = jumpRange;
	}

	public String getRejectJumpRange() {
		return rejectJumpRange;
	}

	public void setRejectJumpRange(String rejectJumpRange) {
		this.rejectJumpRange = rejectJumpRange;
	}
}
