/*
 * Holds a revoke request. Its fields match the reject request's minus data and version, and it
 * extends no other request class.
 */
package com.lc.ibps.bpmn.vo;

import java.util.Map;

/**
 * 撤回请求。
 */
public class BpmActionRevokeVo {
	private String taskId;
	private String actionName;
	private String opinion;
	/**
	 * Text; this class does not interpret it.
	 */
	private String backHandMode;
	private String destination;
	/**
	 * Process variables with string values only.
	 */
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

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public String getOpinion() {
		return opinion;
	}

	public void setOpinion(String opinion) {
		this.opinion = opinion;
	}

	public String getBackHandMode() {
		return backHandMode;
	}

	public void setBackHandMode(String backHandMode) {
		this.backHandMode = backHandMode;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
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
