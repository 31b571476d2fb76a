/*
 * Holds the action fields that BpmActionTaskVo and BpmActionBatchVo extend. The single-task and
 * batch agree, oppose and abandon requests add only task IDs on top of these fields.
 */
package com.lc.ibps.bpmn.vo;

import java.util.Map;

/**
 * 任务办理请求的公共部分：动作、意见、表单数据、指定的节点执行人、版本、会签直接处理、目标节点、变量与是否保存业务数据。
 */
public class BpmActionBaseVo {
	private String actionName;
	private String opinion;
	private String data;
	/**
	 * Assigned executors as one text value, not a structure.
	 */
	private String nodeUsers;
	/**
	 * A primitive int, so an omitted version reads as 0.
	 */
	private int version;
	/**
	 * Text, not boolean.
	 */
	private String directHandlerSign;
	/**
	 * The target node for the action.
	 */
	private String destination;
	/**
	 * Process variables with string values only.
	 */
	private Map<String,String> variableMap;
	/**
	 * A Boolean object, so null (not sent) can be told apart from false.
	 */
	private Boolean isSaveBusinessData;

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
