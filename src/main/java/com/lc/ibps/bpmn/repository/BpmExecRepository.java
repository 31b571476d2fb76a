/*
 * Repository for the planned next steps of tasks in BPM_EXEC, read by task ID and newest first.
 */
package com.lc.ibps.bpmn.repository;


import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmExecPo;

/**
 * 任务的预定去向 仓库（表 BPM_EXEC）。
 */
@Repository
public class BpmExecRepository extends AbstractRepository<BpmExecPo> {
	public BpmExecRepository() {
		super(BpmExecPo.class, "BPM_EXEC");
	}

	/** 任务的预定去向；没有时为空对象。 */
	public BpmExecPo getByTaskId(String taskId) {
		BpmExecPo exec = getBy("TASK_ID_ = ? ORDER BY CREATE_TIME_ DESC", taskId);
		// Returns a new empty BpmExecPo instead of null, so callers can call its getters safely,
		// though every field of that object is unset.
		return exec == null ? new BpmExecPo() : exec;
	}
}
