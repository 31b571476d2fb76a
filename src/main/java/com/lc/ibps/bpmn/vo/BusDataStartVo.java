/*
 * Holds a request to start a process from an edit page, with the record key, the form data and the
 * process key.
 */
package com.lc.ibps.bpmn.vo;

/**
 * 业务数据启动流程请求（编辑页）。
 */
public class BusDataStartVo {
	private String pk;
	private String data;
	private String flowKey;

	public String getPk() {
		return pk;
	}

	public void setPk(String pk) {
		this.pk = pk;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getFlowKey() {
		return flowKey;
	}

	public void setFlowKey(String flowKey) {
		this.flowKey = flowKey;
	}
}
