/*
 * Reads a task's variables directly from the Activiti engine's task service, by engine task id.
 */
package com.lc.ibps.bpmn.service.impl;

import java.util.Map;

import javax.annotation.Resource;

import org.activiti.engine.ProcessEngine;
import org.springframework.stereotype.Service;

import com.lc.ibps.bpmn.api.nat.task.NatTaskService;

/**
 * 引擎任务服务。
 */
@Service
public class NatTaskServiceImpl implements NatTaskService {
	@Resource
	private ProcessEngine processEngine;

	@Override
	public Map<String, Object> getVariables(String taskId) {
		return processEngine.getTaskService().getVariables(taskId);
	}
}
