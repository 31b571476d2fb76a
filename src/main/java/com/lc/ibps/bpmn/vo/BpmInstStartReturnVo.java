/*
 * Holds what starting a process returns: the instance ID, the Activiti instance ID and the
 * business key.
 */
package com.lc.ibps.bpmn.vo;

/**
 * 启动结果：实例ID、Activiti 实例ID与业务主键。
 */
public class BpmInstStartReturnVo {
	private String id;
	private String bpmnInstId;
	private String bizKey;

	/**
	 * Lets the object be built empty and filled through setters.
	 */
	public BpmInstStartReturnVo() {
	}

	/**
	 * All three parameters are Strings, so swapping them still compiles; keep the order id,
	 * bpmnInstId, bizKey.
	 */
	public BpmInstStartReturnVo(String id, String bpmnInstId, String bizKey) {
		this.id = id;
		this.bpmnInstId = bpmnInstId;
		this.bizKey = bizKey;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBpmnInstId() {
		return bpmnInstId;
	}

	public void setBpmnInstId(String bpmnInstId) {
		this.bpmnInstId = bpmnInstId;
	}

	public String getBizKey() {
		return bizKey;
	}

	public void setBizKey(String bizKey) {
		this.bizKey = bizKey;
	}
}
