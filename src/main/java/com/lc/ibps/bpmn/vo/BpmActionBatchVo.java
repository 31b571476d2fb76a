/*
 * Adds one comma-separated taskIds string to the shared action fields; the agree and oppose batch
 * requests extend it without changes.
 */
package com.lc.ibps.bpmn.vo;

/**
 * 批量办理请求，taskIds 以逗号分隔。
 */
public class BpmActionBatchVo extends BpmActionBaseVo {
	private String taskIds;

	public String getTaskIds() {
		return taskIds;
	}

	public void setTaskIds(String taskIds) {
		this.taskIds = taskIds;
	}
}
