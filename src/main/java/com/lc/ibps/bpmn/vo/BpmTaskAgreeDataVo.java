/*
 * Holds a request for a task's action data, with the form data as text and a flag that lifts the
 * jump-range limit.
 */
package com.lc.ibps.bpmn.vo;

/**
 * 任务办理数据请求：busData 为表单数据，allNodeOpen 为是时不限跳转范围。
 */
public class BpmTaskAgreeDataVo {
	private String taskId;
	private String actionName;
	private String busData;
	/**
	 * A Boolean object that may be null when the flag is not sent.
	 */
	private Boolean allNodeOpen;

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public String getBusData() {
		return busData;
	}

	public void setBusData(String busData) {
		this.busData = busData;
	}

	public Boolean getAllNodeOpen() {
		return allNodeOpen;
	}

	public void setAllNodeOpen(Boolean allNodeOpen) {
		this.allNodeOpen = allNodeOpen;
	}
}
