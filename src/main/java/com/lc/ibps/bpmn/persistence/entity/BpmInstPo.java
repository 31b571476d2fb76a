/*
 * Process instance holding its definition references, subject, business key, status, engine-side
 * definition and instance IDs, parent link, form settings, business data and audit fields. The
 * getters marked @Override fulfil IBpmProcInst. The others, such as subject, summary, tenantId,
 * creator and the timestamps, exist only on the entity. Every accessor is a plain read or write of
 * one field with no default or conversion, so unset values come back null.
 */
package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import java.util.Date;

import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;

/**
 * 流程实例（表 BPM_INST，结束后移入 BPM_INST_HIS）：bpmnInstId 为 Activiti 的实例ID；parentInstId 为父实例（顶级为 0）；creator 为发起人姓名（不存库）。
 */
public class BpmInstPo extends AbstractPo implements IBpmProcInst {
	private static final long serialVersionUID = 1L;

	private String procDefId;
	private String procDefKey;
	private String procDefName;
	private String subject;
	private String bizKey;
	private String status;
	private String bpmnDefId;
	private String bpmnInstId;
	/**
	 * Parent instance ID as a string. This class applies no default, so the code that creates the
	 * row must set the top-level value.
	 */
	private String parentInstId;
	private String sysAlias;
	private String bizForm;
	private String summary;
	private String dataMode;
	/**
	 * The four form URLs are separate fields for the desktop and mobile forms and their
	 * instance-view variants. Each getter returns only its own field, so setting one does not fill
	 * the others.
	 */
	private String displayFormType;
	private String formUrl;
	private String formUrlMobile;
	private String formUrlInst;
	private String formUrlInstMobile;
	private String sqwjId;
	private String wbdh;
	private String ssxxbm;
	/**
	 * Business data held as one string, with no parsing here.
	 */
	private String bizData;
	private String tenantId;
	private String createBy;
	/**
	 * Set only through setCreator. Nothing here derives it from createBy, so it stays null unless
	 * a caller fills it.
	 */
	private String creator;
	private Date createTime;
	private Date updateTime;
	private Date endTime;

	@Override
	public String getProcDefId() {
		return procDefId;
	}

	public void setProcDefId(String procDefId) {
		this.procDefId = procDefId;
	}

	@Override
	public String getProcDefKey() {
		return procDefKey;
	}

	public void setProcDefKey(String procDefKey) {
		this.procDefKey = procDefKey;
	}

	/**
	 * Not part of IBpmProcInst, unlike the definition ID and key getters above.
	 */
	public String getProcDefName() {
		return procDefName;
	}

	public void setProcDefName(String procDefName) {
		this.procDefName = procDefName;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	@Override
	public String getBizKey() {
		return bizKey;
	}

	public void setBizKey(String bizKey) {
		this.bizKey = bizKey;
	}

	@Override
	public String getStatus() {
		return status;
	}

	/**
	 * Status is free text, and this setter enforces no transition rules.
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	public String getBpmnDefId() {
		return bpmnDefId;
	}

	public void setBpmnDefId(String bpmnDefId) {
		this.bpmnDefId = bpmnDefId;
	}

	@Override
	public String getBpmnInstId() {
		return bpmnInstId;
	}

	public void setBpmnInstId(String bpmnInstId) {
		this.bpmnInstId = bpmnInstId;
	}

	@Override
	public String getParentInstId() {
		return parentInstId;
	}

	public void setParentInstId(String parentInstId) {
		this.parentInstId = parentInstId;
	}

	@Override
	public String getSysAlias() {
		return sysAlias;
	}

	public void setSysAlias(String sysAlias) {
		this.sysAlias = sysAlias;
	}

	public String getBizForm() {
		return bizForm;
	}

	public void setBizForm(String bizForm) {
		this.bizForm = bizForm;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getDataMode() {
		return dataMode;
	}

	public void setDataMode(String dataMode) {
		this.dataMode = dataMode;
	}

	@Override
	public String getDisplayFormType() {
		return displayFormType;
	}

	public void setDisplayFormType(String displayFormType) {
		this.displayFormType = displayFormType;
	}

	@Override
	public String getFormUrl() {
		return formUrl;
	}

	public void setFormUrl(String formUrl) {
		this.formUrl = formUrl;
	}

	@Override
	public String getFormUrlMobile() {
		return formUrlMobile;
	}

	public void setFormUrlMobile(String formUrlMobile) {
		this.formUrlMobile = formUrlMobile;
	}

	@Override
	public String getFormUrlInst() {
		return formUrlInst;
	}

	public void setFormUrlInst(String formUrlInst) {
		this.formUrlInst = formUrlInst;
	}

	@Override
	public String getFormUrlInstMobile() {
		return formUrlInstMobile;
	}

	public void setFormUrlInstMobile(String formUrlInstMobile) {
		this.formUrlInstMobile = formUrlInstMobile;
	}

	/**
	 * Part of the IBpmProcInst contract, as are getWbdh and getSsxxbm below, so removing any of
	 * these three breaks the interface implementation.
	 */
	@Override
	public String getSqwjId() {
		return sqwjId;
	}

	public void setSqwjId(String sqwjId) {
		this.sqwjId = sqwjId;
	}

	@Override
	public String getWbdh() {
		return wbdh;
	}

	public void setWbdh(String wbdh) {
		this.wbdh = wbdh;
	}

	@Override
	public String getSsxxbm() {
		return ssxxbm;
	}

	public void setSsxxbm(String ssxxbm) {
		this.ssxxbm = ssxxbm;
	}

	@Override
	public String getBizData() {
		return bizData;
	}

	public void setBizData(String bizData) {
		this.bizData = bizData;
	}

	/**
	 * Not exposed through IBpmProcInst, so it can only be read from the entity type.
	 */
	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getCreateBy() {
		return createBy;
	}

	public void setCreateBy(String createBy) {
		this.createBy = createBy;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	/**
	 * Kept separate from createTime. This class sets neither of them automatically.
	 */
	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}
}
