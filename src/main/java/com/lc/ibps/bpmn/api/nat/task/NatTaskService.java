package com.lc.ibps.bpmn.api.nat.task;

import java.util.Map;

/**
 * 引擎任务服务。
 */
public interface NatTaskService {
	/** 任务所在执行的流程变量。 */
	Map<String, Object> getVariables(String taskId);
}
