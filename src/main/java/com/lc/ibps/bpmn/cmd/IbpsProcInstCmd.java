/*
 * Command for starting a process instance. It adds to the shared command fields a definition ID
 * and flow key, four form URLs, a system alias, a summary and a business form value.
 * BpmFormService.setFormOptions takes this type to fill in form settings before the start.
 */
package com.lc.ibps.bpmn.cmd;

import com.lc.ibps.bpmn.api.cmd.ProcInstCmd;

/**
 * 启动流程实例的命令。
 */
public class IbpsProcInstCmd extends BaseActionCmd implements ProcInstCmd {
	private static final long serialVersionUID = 1L;

	/**
	 * procDefId and flowKey are two separate ways of naming the process; both are stored as given,
	 * and neither is checked or reconciled here.
	 */
	private String procDefId;
	private String flowKey;
	/**
	 * The four form URL fields match, by name, the four form URL getters on IBpmProcInst.
	 */
	private String formUrl;
	private String formUrlMobile;
	private String formUrlInst;
	private String formUrlInstMobile;
	/**
	 * sysAlias, summary and bizForm are plain strings with no default, so they stay null until
	 * they are set.
	 */
	private String sysAlias;
	private String summary;
	private String bizForm;

	@Override
	public String getProcDefId() {
		return procDefId;
	}

	public void setProcDefId(String procDefId) {
		this.procDefId = procDefId;
	}

	@Override
	public String getFlowKey() {
		return flowKey;
	}

	public void setFlowKey(String flowKey) {
		this.flowKey = flowKey;
	}

	public String getFormUrl() {
		return formUrl;
	}

	public void setFormUrl(String formUrl) {
		this.formUrl = formUrl;
	}

	public String getFormUrlMobile() {
		return formUrlMobile;
	}

	public void setFormUrlMobile(String formUrlMobile) {
		this.formUrlMobile = formUrlMobile;
	}

	public String getFormUrlInst() {
		return formUrlInst;
	}

	public void setFormUrlInst(String formUrlInst) {
		this.formUrlInst = formUrlInst;
	}

	public String getFormUrlInstMobile() {
		return formUrlInstMobile;
	}

	public void setFormUrlInstMobile(String formUrlInstMobile) {
		this.formUrlInstMobile = formUrlInstMobile;
	}

	public String getSysAlias() {
		return sysAlias;
	}

	public void setSysAlias(String sysAlias) {
		this.sysAlias = sysAlias;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getBizForm() {
		return bizForm;
	}

	public void setBizForm(String bizForm) {
		this.bizForm = bizForm;
	}
}
