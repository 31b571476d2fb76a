/*
 * Holds a request to start a process from sub-table data, with the record key, the process
 * definition key and the business object data as text.
 */
package com.lc.ibps.bpmn.vo;

/**
 * 子表数据启动流程请求。
 */
public class SubDefDataStartVo {
	private String pk;
	private String defKey;
	/**
	 * Business object data as text.
	 */
	private String boData;

	public String getPk() {
		return pk;
	}

	public void setPk(String pk) {
		this.pk = pk;
	}

	public String getDefKey() {
		return defKey;
	}

	public void setDefKey(String defKey) {
		this.defKey = defKey;
	}

	public String getBoData() {
		return boData;
	}

	public void setBoData(String boData) {
		this.boData = boData;
	}
}
