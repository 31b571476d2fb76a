/*
 * Adds the single task ID to the shared action fields for one-task actions.
 */
package com.lc.ibps.bpmn.vo;

/**
 * 单个任务的办理请求。
 */
public class BpmActionTaskVo extends BpmActionBaseVo {
	private String taskId;

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
}
