/*
 * Per-node switches keyed by definition ID and node ID. Both switches are string flags that this
 * class stores without checking, so their meaning is decided by the code that reads them.
 */
package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * 节点执行人同步设置（表 BPM_NODE_SYNC）：updateExecutor 为 N 时不随节点配置更新运行中任务的执行人，sendMessage 为 Y 时给新执行人发待办消息。
 */
public class BpmNodeSyncPo extends AbstractPo {
	private static final long serialVersionUID = 1L;

	private String defId;
	private String nodeId;
	/**
	 * Independent of sendMessage. The two flags are set and read separately.
	 */
	private String updateExecutor;
	private String sendMessage;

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

	public String getUpdateExecutor() {
		return updateExecutor;
	}

	public void setUpdateExecutor(String updateExecutor) {
		this.updateExecutor = updateExecutor;
	}

	public String getSendMessage() {
		return sendMessage;
	}

	public void setSendMessage(String sendMessage) {
		this.sendMessage = sendMessage;
	}
}
