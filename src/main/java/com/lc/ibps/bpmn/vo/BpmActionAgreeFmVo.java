/*
 * Holds an agree request made from outside. It carries its own fields instead of extending the
 * shared action base, and adds instId and a transport flag.
 */
package com.lc.ibps.bpmn.vo;

import java.util.Map;

/**
 * 任务办理请求（同意，外部调用）：无任务ID时按实例办理；transport 为是时直接办结任务。
 */
public class BpmActionAgreeFmVo {
	/**
	 * May be absent; the request is then handled by instance.
	 */
	private String taskId;
	private String instId;
	/**
	 * A primitive, so it is false when the request omits it.
	 */
	private boolean transport;
	private String actionName;
	private String opinion;
	/**
	 * The form data as text.
	 */
	private String data;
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

	public String getInstId() {
		return instId;
	}

	public void setInstId(String instId) {
		this.instId = instId;
	}

	public boolean isTransport() {
		return transport;
	}

	public void setTransport(boolean transport) {
		this.transport = transport;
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
