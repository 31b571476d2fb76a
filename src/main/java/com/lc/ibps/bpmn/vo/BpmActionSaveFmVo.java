/*
 * Holds an outside request to save an instance's form data, addressed by instance ID rather than
 * task.
 */
package com.lc.ibps.bpmn.vo;

/**
 * 保存实例表单数据请求（外部调用）。
 */
public class BpmActionSaveFmVo {
	private String instId;
	private String data;

	public String getInstId() {
		return instId;
	}

	public void setInstId(String instId) {
		this.instId = instId;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
