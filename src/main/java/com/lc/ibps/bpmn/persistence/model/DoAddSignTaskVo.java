/*
 * Carries an add-sign request from a caller to the code that performs it and has no behaviour
 * beyond getters and setters. addSignTaskUserId stays one unsplit comma-separated string, so
 * splitting it into user IDs falls to the code that reads it.
 */
package com.lc.ibps.bpmn.persistence.model;

/**
 * 加签请求：任务ID、加签人员ID（逗号分隔）、消息类型与加签原因。
 */
public class DoAddSignTaskVo {
	private String taskId;
	private String addSignTaskUserId;
	private String messageType;
	private String addReason;

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getAddSignTaskUserId() {
		return addSignTaskUserId;
	}

	public void setAddSignTaskUserId(String addSignTaskUserId) {
		this.addSignTaskUserId = addSignTaskUserId;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public String getAddReason() {
		return addReason;
	}

	public void setAddReason(String addReason) {
		this.addReason = addReason;
	}
}
