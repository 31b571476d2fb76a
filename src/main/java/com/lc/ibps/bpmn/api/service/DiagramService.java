/*
 * Contract for building a process diagram layout from a definition ID or from a task.
 */
package com.lc.ibps.bpmn.api.service;

import com.lc.ibps.bpmn.api.model.def.BpmDefLayout;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;

/**
 * 流程图服务。
 */
public interface DiagramService {
	/**
	 * Builds the layout from the definition alone, with no task or user involved.
	 */
	BpmDefLayout getLayoutByDefId(String defId);

	/** 任务所在流程的流程图。 */
	BpmDefLayout getLayoutByDefId(BpmTaskPo task, String userId);
}
