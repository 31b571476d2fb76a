/*
 * Returns a task as its latest approval record, looked up by task id; a blank id gives null
 * without querying.
 */
package com.lc.ibps.bpmn.service.impl;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.model.task.IBpmTask;
import com.lc.ibps.bpmn.api.service.BpmTaskService;
import com.lc.ibps.bpmn.repository.BpmApproveRepository;

/**
 * 任务查询服务：以任务的审批记录表示任务（运行中的任务有其待审批记录，办结的任务留有办理结果的记录），
 * 二者都带实例、定义与节点；都没有时为 null。
 */
@Service
public class BpmTaskServiceImpl implements BpmTaskService {
	@Resource
	private BpmApproveRepository bpmApproveRepository;

	@Override
	public IBpmTask getByTaskId(String taskId) {
		return StringUtil.isBlank(taskId) ? null : bpmApproveRepository.getLatestByTaskId(taskId);
	}
}
