/*
 * Read-only view of a task with its instance, definition and node IDs.
 */
package com.lc.ibps.bpmn.api.model.task;

/**
 * 流程任务（运行中的，或已办结的审批记录）。
 */
public interface IBpmTask {
	String getTaskId();

	String getProcInstId();

	String getProcDefId();

	String getNodeId();
}
