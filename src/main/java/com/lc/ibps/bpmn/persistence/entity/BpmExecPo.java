/*
 * Record that ties a task and its node in a process instance to a target node, with a creation
 * time. It only carries the values; the code that reads it decides the routing.
 */
package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import java.util.Date;

/**
 * 任务的预定去向（表 BPM_EXEC）：驳回后按原路返回时，回到的任务办结后直接去 targetNode。
 */
public class BpmExecPo extends AbstractPo {
	private static final long serialVersionUID = 1L;

	private String procInstId;
	private String taskId;
	private String nodeId;
	/**
	 * Held as a node ID string and not resolved here, so a stale or unknown node is found only by
	 * the code that uses it.
	 */
	private String targetNode;
	private Date createTime;

	public String getProcInstId() {
		return procInstId;
	}

	public void setProcInstId(String procInstId) {
		this.procInstId = procInstId;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getTargetNode() {
		return targetNode;
	}

	public void setTargetNode(String targetNode) {
		this.targetNode = targetNode;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
