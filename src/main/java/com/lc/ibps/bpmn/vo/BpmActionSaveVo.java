/*
 * Holds a request to save a task's form data with optional variables.
 */
package com.lc.ibps.bpmn.vo;

import java.util.Map;

/**
 * 保存任务表单数据请求。
 */
public class BpmActionSaveVo {
	private String taskId;
	private String data;
	private Map<String,String> variableMap;
	/**
	 * A Boolean object, so null (not sent) can be told apart from false.
	 */
	private Boolean isSaveBusinessData;

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public Map<String,String> getVariableMap() {
		return variableMap;
	}

	public void setVariableMap(Map<String,String> variableMap) {
		this.variableMap = variableMap;
	}

	public Boolean getIsSaveBusinessData() {
		return isSaveBusinessData;
	}

	public void setIsSaveBusinessData(Boolean isSaveBusinessData) {
		this.isSaveBusinessData = isSaveBusinessData;
	}
}
