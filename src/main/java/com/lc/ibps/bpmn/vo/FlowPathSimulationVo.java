/*
 * Holds a path simulation request that names either an instance or a definition, plus the business
 * data to simulate with.
 */
package com.lc.ibps.bpmn.vo;

/**
 * 流程路径模拟请求：实例ID或定义ID，与业务数据。
 */
public class FlowPathSimulationVo {
	private String instId;
	private String defId;
	private String data;

	public String getInstId() {
		return instId;
	}

	public void setInstId(String instId) {
		this.instId = instId;
	}

	public String getDefId() {
		return defId;
	}

	public void setDefId(String defId) {
		this.defId = defId;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
