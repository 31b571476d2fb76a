package com.lc.ibps.bpmn.api.service;

/**
 * 任务管理服务：终止流程。
 */
public interface BpmTaskManagerService {
	/** 逐个终止任务所在的流程。 */
	void endProcessForeachByTaskIds(String taskIds, String bizIds, String messageType, String endReason, String userId);

	/** 终止任务所在的流程。 */
	void endProcessByTaskIds(String taskIds, String bizIds, String messageType, String endReason, String userId);

	/** 终止实例。 */
	void endProcessByInstIds(String instIds, String endReason, String userId, String account);
}
