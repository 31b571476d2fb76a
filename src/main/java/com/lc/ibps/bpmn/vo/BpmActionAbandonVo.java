package com.lc.ibps.bpmn.vo;

import java.util.Map;

/**
 * 任务办理请求（弃权）。
 */
public class BpmActionAbandonVo {
	private String taskId;
	private String actionName;
	private String opinion;
	private String data;
	private String nodeUsers;
	private int version;
	private String directHandlerSign;
	private String destination;
	private Map<String,String> variableMap;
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

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getNodeUsers() {
		return nodeUsers;
	}

	public void setNodeUsers(String nodeUsers) {
		this.nodeUsers = nodeUsers;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getDirectHandlerSign() {
		return directHandlerSign;
	}

	public void setDirectHandlerSign(String directHandlerSign) {
		this.directHandlerSign = directHandlerSign;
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
