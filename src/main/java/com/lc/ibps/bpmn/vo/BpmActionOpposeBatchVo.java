package com.lc.ibps.bpmn.vo;

import java.util.Map;

/**
 * 批量办理请求（反对），taskIds 以逗号分隔。
 */
public class BpmActionOpposeBatchVo {
	private String taskIds;
	private String actionName;
	private String opinion;
	private String data;
	private String nodeUsers;
	private int version;
	private String directHandlerSign;
	private String destination;
	private Map<String,String> variableMap;
	private Boolean isSaveBusinessData;

	public String getTaskIds() {
		return taskIds;
	}

	public void setTaskIds(String taskIds) {
		this.taskIds = taskIds;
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
