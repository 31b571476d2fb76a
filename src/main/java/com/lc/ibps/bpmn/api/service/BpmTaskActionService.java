/*
 * Contract for completing tasks, singly or in batches, with sync and async forms, and for saving
 * an instance's business data.
 */
package com.lc.ibps.bpmn.api.service;

import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;

/**
 * 任务办理服务。
 */
public interface BpmTaskActionService {
	/**
	 * Finishes the single task named by the command.
	 */
	void finishTask(IbpsTaskFinishCmd cmd);

	void finishTaskAsync(IbpsTaskFinishCmd cmd);

	/** 批量办理（命令的 taskIds 以逗号分隔）。 */
	void finishTasks(IbpsTaskFinishCmd cmd);

	void finishTasksAsync(IbpsTaskFinishCmd cmd);

	/** 保存实例的业务数据。 */
	void updateData(String instId, String data);
}
