/*
 * Candidate entry that ties a task in a process instance to one executor ID of a given type. It
 * also holds the executor's name and how the entry was assigned.
 */
package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * 任务候选人（表 BPM_TASK_ASSIGN）：type 为 employee（用户）或参与者类型，executor 为其ID；assignType 为 normal（节点计算）或 assign（指派）。
 */
public class BpmTaskAssignPo extends AbstractPo {
	private static final long serialVersionUID = 1L;
	/**
	 * Values meant for assignType. The setter accepts any string, so use these constants to keep
	 * comparisons matching.
	 */
	public static final String ASSIGN_TYPE_NORMAL = "normal";
	public static final String ASSIGN_TYPE_ASSIGN = "assign";

	private String taskId;
	private String procInstId;
	private String type;
	private String executor;
	/**
	 * Stored separately from executor, and nothing here keeps the two in step.
	 */
	private String executorName;
	private String assignType;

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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getExecutor() {
		return executor;
	}

	public void setExecutor(String executor) {
		this.executor = executor;
	}

	public String getExecutorName() {
		return executorName;
	}

	public void setExecutorName(String executorName) {
		this.executorName = executorName;
	}

	public String getAssignType() {
		return assignType;
	}

	public void setAssignType(String assignType) {
		this.assignType = assignType;
	}
}
