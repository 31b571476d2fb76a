/*
 * Holds only the system alias. BpmDefinePo builds a fresh instance of it on every
 * getBpmDefineExtPo call.
 */
package com.lc.ibps.bpmn.persistence.entity;

/**
 * 流程定义的扩展信息（取自 BpmDefinePo）。
 */
public class BpmDefineExtPo implements java.io.Serializable {
	private String sysAlias;

	public String getSysAlias() {
		return sysAlias;
	}

	public void setSysAlias(String sysAlias) {
		this.sysAlias = sysAlias;
	}
}
