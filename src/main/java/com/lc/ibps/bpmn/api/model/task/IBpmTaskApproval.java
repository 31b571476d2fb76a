/*
 * Read-only view of one approval record, including the people allowed to act on it.
 */
package com.lc.ibps.bpmn.api.model.task;

import java.util.List;

import com.lc.ibps.bpmn.api.model.vo.QualifiedExecutor;

/**
 * 审批记录：节点、状态、意见、办理人及可办理的人员。
 */
public interface IBpmTaskApproval {
	String getId();

	String getTaskKey();

	String getTaskName();

	String getStatus();

	String getAuditor();

	String getOpinion();

	/**
	 * Lists the people who were able to handle the task, as distinct from the single auditor who
	 * acted on it.
	 */
	List<QualifiedExecutor> getQualifiedExecutor();
}
