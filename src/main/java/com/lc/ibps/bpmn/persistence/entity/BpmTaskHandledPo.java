/*
 * Holds one row of BPM_TASK_HANDLED as a mutable bean: a task an executor has handled, tagged with
 * its process instance, definition, node, executor, a status string and a creation time. Each
 * field is reached only through its own getter and setter pair. Nothing is validated, so every
 * field accepts null.
 */
package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import java.util.Date;

/**
 * 流程已办（表 BPM_TASK_HANDLED）：办理人办过的任务。
 */
public class BpmTaskHandledPo extends AbstractPo {
	private static final long serialVersionUID = 1L;

	private String taskId;
	private String procInstId;
	private String procDefId;
	private String procDefName;
	private String subject;
	private String nodeId;
	private String nodeName;
	private String executorId;
	private String executorName;
	/**
	 * Free-form status string; this class enforces no fixed set of values.
	 */
	private String status;
	private Date createTime;

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getProcInstId() {
		return procInstId;
	}

	public void setProcInstId(String procInstId) {
		this.procInstId = procInstId;
	}

	public String getProcDefId() {
		return procDefId;
	}

	public void setProcDefId(String procDefId) {
		this.procDefId = procDefId;
	}

	public String getProcDefName() {
		return procDefName;
	}

	public void setProcDefName(String procDefName) {
		this.procDefName = procDefName;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getExecutorId() {
		return executorId;
	}

	public void setExecutorId(String executorId) {
		this.executorId = executorId;
	}

	public String getExecutorName() {
		return executorName;
	}

	public void setExecutorName(String executorName) {
		this.executorName = executorName;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Returns the stored Date object itself, so changing it through the returned reference also
	 * changes this entity.
	 */
	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
