/*
 * Mirrors one BPM_TASK row for a running task and also carries display data that queries attach
 * afterwards, such as form URLs, icons, creator details and per-instance counters. Persisted
 * columns come first, followed by the extra query-time fields. The only logic is the pair of
 * suspend-state constants; every other member is a plain accessor that stores its value as given.
 */
package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import java.util.Date;

/**
 * 流程任务（表 BPM_TASK）：Activiti 运行中任务的镜像，ID_ 与 TASK_ID_ 均为 Activiti 任务ID。
 */
public class BpmTaskPo extends AbstractPo {
	private static final long serialVersionUID = 1L;
	/** 挂起状态：1 挂起，0 正常。 */
	public static final String SUSPEND = "1";
	/**
	 * Marks a task that is not suspended; suspendState holds SUSPEND or ACTIVE as a string, but
	 * the setter does not check for either value, so any string or null is accepted.
	 */
	public static final String ACTIVE = "0";

	private String taskId;
	private String name;
	private String subject;
	/**
	 * In BpmInstRepository.query, BPM_TASK.PROC_INST_ID_ is matched against BPM_INST.ID_, so this
	 * field holds the BPM_INST row ID, not the engine instance ID.
	 */
	private String procInstId;
	/**
	 * Engine-side instance ID; BpmInstRepository.getByBpmnInstId looks it up in
	 * BPM_INST.BPMN_INST_ID_.
	 */
	private String bpmnInstId;
	private String nodeId;
	private String procDefId;
	private String procDefKey;
	private String procDefName;
	private String status;
	/**
	 * lockUser and lockTime are set independently; nothing here keeps them in step or clears one
	 * when the other is cleared.
	 */
	private String lockUser;
	private String suspendState;
	private String execId;
	/**
	 * Engine-side definition ID, the value BpmDefineRepository.getByBpmnDefId looks up, distinct
	 * from procDefId.
	 */
	private String bpmnDefId;
	/**
	 * Boxed Integer that stays null until set, so unboxing it without a null check throws
	 * NullPointerException.
	 */
	private Integer priority;
	private Date createTime;
	private Date lockTime;
	/** 以下为查询时补充的实例与定义信息，不存库。 */
	private String displayFormType;
	/**
	 * The four form URLs cover desktop and mobile, each in a plain and an instance variant; this
	 * class does not choose among them, and displayFormType is stored beside them unchecked.
	 */
	private String formUrl;
	private String formUrlMobile;
	private String formUrlInst;
	private String formUrlInstMobile;
	private String sqwjId;
	private String wbdh;
	private String ssxxbm;
	private String bizData;
	private String instCreatorId;
	private String icon;
	private String iconBgColor;
	private String instCreatorAvatar;
	/**
	 * Per-instance counts such as those returned by
	 * BpmApproveRepository.getActionTimesByProcInstIds or
	 * BpmOperLogRepository.findRecordsByInstIdsOperType fit these fields; an instance with no
	 * matching rows has no map entry, so a lookup gives null, which these Integer fields accept as
	 * is.
	 */
	private Integer remindTimes;
	private Integer rejectTimes;
	private Integer suspendTimes;

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getProcInstId() {
		return procInstId;
	}

	public void setProcInstId(String procInstId) {
		this.procInstId = procInstId;
	}

	public String getBpmnInstId() {
		return bpmnInstId;
	}

	public void setBpmnInstId(String bpmnInstId) {
		this.bpmnInstId = bpmnInstId;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getProcDefId() {
		return procDefId;
	}

	public void setProcDefId(String procDefId) {
		this.procDefId = procDefId;
	}

	public String getProcDefKey() {
		return procDefKey;
	}

	public void setProcDefKey(String procDefKey) {
		this.procDefKey = procDefKey;
	}

	public String getProcDefName() {
		return procDefName;
	}

	public void setProcDefName(String procDefName) {
		this.procDefName = procDefName;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getLockUser() {
		return lockUser;
	}

	public void setLockUser(String lockUser) {
		this.lockUser = lockUser;
	}

	public String getSuspendState() {
		return suspendState;
	}

	public void setSuspendState(String suspendState) {
		this.suspendState = suspendState;
	}

	public String getExecId() {
		return execId;
	}

	public void setExecId(String execId) {
		this.execId = execId;
	}

	public String getBpmnDefId() {
		return bpmnDefId;
	}

	public void setBpmnDefId(String bpmnDefId) {
		this.bpmnDefId = bpmnDefId;
	}

	public Integer getPriority() {
		return priority;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	/**
	 * Returns the stored Date reference, not a copy.
	 */
	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	/**
	 * Same as createTime: the caller receives the entity's own Date object.
	 */
	public Date getLockTime() {
		return lockTime;
	}

	public void setLockTime(Date lockTime) {
		this.lockTime = lockTime;
	}

	public String getDisplayFormType() {
		return displayFormType;
	}

	public void setDisplayFormType(String displayFormType) {
		this.displayFormType = displayFormType;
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

	public String getSqwjId() {
		return sqwjId;
	}

	public void setSqwjId(String sqwjId) {
		this.sqwjId = sqwjId;
	}

	public String getWbdh() {
		return wbdh;
	}

	public void setWbdh(String wbdh) {
		this.wbdh = wbdh;
	}

	public String getSsxxbm() {
		return ssxxbm;
	}

	public void setSsxxbm(String ssxxbm) {
		this.ssxxbm = ssxxbm;
	}

	public String getBizData() {
		return bizData;
	}

	public void setBizData(String bizData) {
		this.bizData = bizData;
	}

	public String getInstCreatorId() {
		return instCreatorId;
	}

	public void setInstCreatorId(String instCreatorId) {
		this.instCreatorId = instCreatorId;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getIconBgColor() {
		return iconBgColor;
	}

	public void setIconBgColor(String iconBgColor) {
		this.iconBgColor = iconBgColor;
	}

	public String getInstCreatorAvatar() {
		return instCreatorAvatar;
	}

	public void setInstCreatorAvatar(String instCreatorAvatar) {
		this.instCreatorAvatar = instCreatorAvatar;
	}

	public Integer getRemindTimes() {
		return remindTimes;
	}

	public void setRemindTimes(Integer remindTimes) {
		this.remindTimes = remindTimes;
	}

	public Integer getRejectTimes() {
		return rejectTimes;
	}

	public void setRejectTimes(Integer rejectTimes) {
		this.rejectTimes = rejectTimes;
	}

	public Integer getSuspendTimes() {
		return suspendTimes;
	}

	public void setSuspendTimes(Integer suspendTimes) {
		this.suspendTimes = suspendTimes;
	}
}
