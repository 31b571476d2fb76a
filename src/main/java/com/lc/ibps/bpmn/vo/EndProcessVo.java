/*
 * Holds a request to end processes chosen by comma-separated task IDs or business IDs, with a
 * message type and a reason.
 */
package com.lc.ibps.bpmn.vo;

/**
 * 终止流程请求：taskIds 或 bizIds（逗号分隔）。
 */
public class EndProcessVo {
	private String taskIds;
	private String bizIds;
	/**
	 * Text, not a fixed set; this class checks nothing.
	 */
	private String messageType;
	private String endReason;

	public String getTaskIds() {
		return taskIds;
	}

	public void setTaskIds(String taskIds) {
		this.taskIds = taskIds;
	}

	public String getBizIds() {
		return bizIds;
	}

	public void setBizIds(String bizIds) {
		this.bizIds = bizIds;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public String getEndReason() {
		return endReason;
	}

	public void setEndReason(String endReason) {
		this.endReason = endReason;
	}
}
