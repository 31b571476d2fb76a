/*
 * Holds a request to trigger another process from a task. It carries the action, an alias, the
 * form data, multi-instance and user settings for the triggered process, a destination and
 * variables.
 */
package com.lc.ibps.bpmn.vo;

import java.util.Map;

/**
 * 触发流程请求。
 */
public class BpmActionTriggerVo {
	private String taskId;
	private String actionName;
	/**
	 * Names the trigger alongside actionName.
	 */
	private String actionAlias;
	private String data;
	/**
	 * Text, not boolean; this class does not interpret it.
	 */
	private String triggerMultiInstance;
	/**
	 * The users as one text value.
	 */
	private String triggerUsers;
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

	public String getActionAlias() {
		return actionAlias;
	}

	public void setActionAlias(String actionAlias) {
		this.actionAlias = actionAlias;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getTriggerMultiInstance() {
		return triggerMultiInstance;
	}

	public void setTriggerMultiInstance(String triggerMultiInstance) {
		this.triggerMultiInstance = triggerMultiInstance;
	}

	public String getTriggerUsers() {
		return triggerUsers;
	}

	public void setTriggerUsers(String triggerUsers) {
		this.triggerUsers = triggerUsers;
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
