package com.lc.ibps.bpmn.api.service;

import com.lc.ibps.bpmn.api.model.task.IBpmTask;

/**
 * 任务查询服务。
 */
public interface BpmTaskService {
	/** 运行中的任务，或已办结任务的审批记录。 */
	IBpmTask getByTaskId(String taskId);
}
