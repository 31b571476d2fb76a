/*
 * Holds a request to update attachments on a notify task: the task ID and string-valued variables.
 */
package com.lc.ibps.bpmn.vo;

import java.util.Map;

/**
 * 通知更新附件请求。
 */
public class BpmActionInformUpdateAttaVo {
	private String taskId;
	private Map<String,String> variableMap;

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public Map<String,String> getVariableMap() {
		return variableMap;
	}

	public void setVariableMap(Map<String,String> variableMap) {
		this.variableMap = variableMap;
	}
}
