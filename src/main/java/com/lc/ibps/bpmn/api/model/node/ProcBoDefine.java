/*
 * Serializable description of the business object bound to a process: its key, version and save
 * type.
 */
package com.lc.ibps.bpmn.api.model.node;

/**
 * 流程绑定的业务对象：key 为业务对象编码，saveType 为保存方式（table 存表，none 不保存）。
 */
public class ProcBoDefine implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private String key;
	/**
	 * Version is an Integer rather than an int, so it stays null when no version has been set.
	 */
	private Integer version;
	private String saveType;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public String getSaveType() {
		return saveType;
	}

	public void setSaveType(String saveType) {
		this.saveType = saveType;
	}
}
