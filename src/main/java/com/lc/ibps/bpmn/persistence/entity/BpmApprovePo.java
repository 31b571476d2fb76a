/*
 * Approval record that serves as both an IBpmTaskApproval and an IBpmTask, holding process, task,
 * auditor and timing data as plain properties. The qualified executors are kept in two linked
 * forms: the JSON text in qualfiedExecutor and a parsed list cached in qualifiedExecutorList.
 * setQualfiedExecutor drops the cache, so the next getQualifiedExecutor parses the new text.
 * setQualifiedExecutor serializes the given list and keeps that same list as the cache. getNodeId
 * returns taskKey, so the node ID and the task key are always the same value.
 */
package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import com.lc.ibps.bpmn.api.model.task.IBpmTask;
import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;
import com.lc.ibps.bpmn.api.model.vo.QualifiedExecutor;
import java.util.Date;
import java.util.List;

/**
 * 流程审批记录（表 BPM_APPROVE）：每个办结的任务留下一条，状态为办理动作。
 * 可办理人员以 JSON 存于列 QUALFIED_EXECUTOR_，读取时解析为人员列表；节点ID即 taskKey。
 */
public class BpmApprovePo extends AbstractPo implements IBpmTaskApproval, IBpmTask {
	private static final long serialVersionUID = 1L;

	private String procDefId;
	private String procDefKey;
	private String procDefName;
	private String procInstId;
	private String bpmnInstId;
	private String superInstId;
	private String taskId;
	private String taskKey;
	private String taskName;
	private String status;
	private String opinion;
	private String opinionIdentity;
	private String auditor;
	private String auditorName;
	/**
	 * JSON text of the executor list. getQualfiedExecutor and setQualfiedExecutor work on this
	 * text, unlike the list accessors getQualifiedExecutor and setQualifiedExecutor.
	 */
	private String qualfiedExecutor;
	private String batch;
	private Date createTime;
	private Date completeTime;
	private Long durMs;
	/** 由 qualfiedExecutor 解析得到的人员列表（不对应列）。 */
	private transient List<QualifiedExecutor> qualifiedExecutorList;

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

	public String getSuperInstId() {
		return superInstId;
	}

	public void setSuperInstId(String superInstId) {
		this.superInstId = superInstId;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getTaskKey() {
		return taskKey;
	}

	public void setTaskKey(String taskKey) {
		this.taskKey = taskKey;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getOpinion() {
		return opinion;
	}

	public void setOpinion(String opinion) {
		this.opinion = opinion;
	}

	public String getOpinionIdentity() {
		return opinionIdentity;
	}

	public void setOpinionIdentity(String opinionIdentity) {
		this.opinionIdentity = opinionIdentity;
	}

	public String getAuditor() {
		return auditor;
	}

	public void setAuditor(String auditor) {
		this.auditor = auditor;
	}

	public String getAuditorName() {
		return auditorName;
	}

	public void setAuditorName(String auditorName) {
		this.auditorName = auditorName;
	}

	public String getQualfiedExecutor() {
		return qualfiedExecutor;
	}

	public void setQualfiedExecutor(String qualfiedExecutor) {
		this.qualfiedExecutor = qualfiedExecutor;
		// Clears the cached list so that a later getQualifiedExecutor parses the new text instead
		// of returning the list built from the old text.
		this.qualifiedExecutorList = null;
	}

	/** 可办理的人员：首次读取时由 JSON 列解析，之后返回同一列表（补全名称等修改随之保留）。 */
	@Override
	public List<QualifiedExecutor> getQualifiedExecutor() {
		// With null or blank text nothing is parsed and the result is null, not an empty list.
		// This check runs on every call, so a blank value is checked again each time.
		if (qualifiedExecutorList == null && StringUtil.isNotBlank(qualfiedExecutor)) {
			qualifiedExecutorList = JacksonUtil.getDTOList(qualfiedExecutor, QualifiedExecutor.class);
		}
		return qualifiedExecutorList;
	}

	/** 设置可办理的人员，同时写回 JSON 列。 */
	public void setQualifiedExecutor(List<QualifiedExecutor> qualifiedExecutor) {
		// A null list writes null to the text. Otherwise the list is serialized once, here, so
		// later edits to the list object change the cached list but not the JSON text until this
		// setter runs again.
		this.qualfiedExecutor = qualifiedExecutor == null ? null : JacksonUtil.toJsonString(qualifiedExecutor);
		this.qualifiedExecutorList = qualifiedExecutor;
	}

	/** 节点ID（即 taskKey）。 */
	@Override
	public String getNodeId() {
		return taskKey;
	}

	public String getBatch() {
		return batch;
	}

	public void setBatch(String batch) {
		this.batch = batch;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getCompleteTime() {
		return completeTime;
	}

	public void setCompleteTime(Date completeTime) {
		this.completeTime = completeTime;
	}

	public Long getDurMs() {
		return durMs;
	}

	public void setDurMs(Long durMs) {
		this.durMs = durMs;
	}
}
