/*
 * Reads and deletes task candidates in BPM_TASK_ASSIGN, either for one task or grouped over
 * several tasks with one assign type left out.
 */
package com.lc.ibps.bpmn.repository;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskAssignPo;

/**
 * 任务候选人 仓库（表 BPM_TASK_ASSIGN）。
 */
@Repository
public class BpmTaskAssignRepository extends AbstractRepository<BpmTaskAssignPo> {
	public BpmTaskAssignRepository() {
		super(BpmTaskAssignPo.class, "BPM_TASK_ASSIGN");
	}

	public List<BpmTaskAssignPo> findByTaskId(String taskId) {
		return findBy("TASK_ID_ = ?", taskId);
	}

	public void deleteByTaskId(String taskId) {
		jdbcTemplate.update("DELETE FROM BPM_TASK_ASSIGN WHERE TASK_ID_ = ?", taskId);
	}

	/** 这些任务的候选人（不含 assignType 为 excludeAssignType 的），按任务ID分组；没有候选人的任务为空列表。 */
	public Map<String, List<BpmTaskAssignPo>> findByTasksExcludingAssignType(List<String> taskIds, String excludeAssignType) {
		// LinkedHashMap keeps the keys in the order the task IDs were passed; duplicate IDs
		// collapse into one key.
		Map<String, List<BpmTaskAssignPo>> map = new LinkedHashMap<String, List<BpmTaskAssignPo>>();
		if (taskIds == null || taskIds.isEmpty()) {
			return map;
		}
		// Every requested task gets an empty list before the query runs, so tasks without
		// candidates still appear, and the get below always finds a list.
		for (String taskId : taskIds) {
			map.put(taskId, new ArrayList<BpmTaskAssignPo>());
		}
		List<Object> args = new ArrayList<Object>(taskIds);
		args.add(excludeAssignType);
		// ASSIGN_TYPE_ IS NULL is needed because NULL <> ? is not true in SQL, so candidates
		// without a type would otherwise be dropped; with a null excludeAssignType, only
		// candidates whose type is null are returned.
		for (BpmTaskAssignPo assign : findBy("TASK_ID_ IN (" + placeholders(taskIds.size()) + ") AND (ASSIGN_TYPE_ IS NULL OR ASSIGN_TYPE_ <> ?)", args.toArray())) {
			map.get(assign.getTaskId()).add(assign);
		}
		return map;
	}
}
