/*
 * Record of a task being handed from its owner to another executor within a process instance, with
 * a change type, status, comment and creation time. Status and change type are free strings and
 * this class enforces no transitions, so moving a record between states is the caller's job.
 */
package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import java.util.Date;

/**
 * 任务转办/代理（表 BPM_TASK_CHANGE）：ownerId 为原办理人，executor 为接手人，status 为 running（进行中）、cancel、finish。
 */
public class BpmTaskChangePo extends AbstractPo {
	private static final long serialVersionUID = 1L;

	private String taskId;
	private String procInstId;
	/**
	 * Kept apart from executor, so the task's original holder is still known after the hand-over.
	 */
	private String ownerId;
	private String executor;
	/**
	 * No constants are defined here for the change types, unlike assignType in BpmTaskAssignPo, so
	 * callers must agree on the exact strings.
	 */
	private String changeType;
	private String status;
	private String comment;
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

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public String getExecutor() {
		return executor;
	}

	public void setExecutor(String executor) {
		this.executor = executor;
	}

	public String getChangeType() {
		return changeType;
	}

	public void setChangeType(String changeType) {
		this.changeType = changeType;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
