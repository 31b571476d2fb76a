/*
 * Reads task change records from BPM_TASK_CHANGE, either for one task or for a batch of tasks, and
 * both lookups also filter by a status value.
 */
package com.lc.ibps.bpmn.repository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskChangePo;

/**
 * 任务转办/代理 仓库（表 BPM_TASK_CHANGE）。
 */
@Repository
public class BpmTaskChangeRepository extends AbstractRepository<BpmTaskChangePo> {
	public BpmTaskChangeRepository() {
		super(BpmTaskChangePo.class, "BPM_TASK_CHANGE");
	}

	public List<BpmTaskChangePo> findByTask(String taskId, String status) {
		return findBy("TASK_ID_ = ? AND STATUS_ = ?", taskId, status);
	}

	/**
	 * Returns an empty list without querying when no task IDs are given. Otherwise the arguments
	 * are the task IDs in order, then the status, which matches the IN placeholders followed by
	 * STATUS_.
	 */
	public List<BpmTaskChangePo> findByTasks(List<String> taskIds, String status) {
		if (taskIds == null || taskIds.isEmpty()) {
			return new ArrayList<BpmTaskChangePo>();
		}
		List<Object> args = new ArrayList<Object>(taskIds);
		args.add(status);
		return findBy("TASK_ID_ IN (" + placeholders(taskIds.size()) + ") AND STATUS_ = ?", args.toArray());
	}
}
