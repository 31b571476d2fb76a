/*
 * Reads BPM_APPROVE approval records for single tasks, whole instances, countersign batches and
 * the child instances of a parent. One aggregate query counts chosen statuses per instance with
 * JdbcTemplate directly. Everything else goes through the findBy and getBy helpers of
 * AbstractRepository with a condition string.
 */
package com.lc.ibps.bpmn.repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmApprovePo;

/**
 * 流程审批记录 仓库（表 BPM_APPROVE）。
 */
@Repository
public class BpmApproveRepository extends AbstractRepository<BpmApprovePo> {
	public BpmApproveRepository() {
		super(BpmApprovePo.class, "BPM_APPROVE");
	}

	/** 任务的某状态的审批记录（如待办 pending）。 */
	public BpmApprovePo getByTaskId(String taskId, String status) {
		return getBy("TASK_ID_ = ? AND STATUS_ = ? ORDER BY CREATE_TIME_ DESC", taskId, status);
	}

	public List<BpmApprovePo> findByInstId(String procInstId) {
		return findBy("PROC_INST_ID_ = ? ORDER BY CREATE_TIME_, ID_", procInstId);
	}

	/** 任务最近的一条审批记录（运行中任务为其待审批记录）。 */
	public BpmApprovePo getLatestByTaskId(String taskId) {
		// ID_ DESC breaks ties between rows that share the same CREATE_TIME_.
		return getBy("TASK_ID_ = ? ORDER BY CREATE_TIME_ DESC, ID_ DESC", taskId);
	}

	/** 一次会签（批次）的各条记录。 */
	public List<BpmApprovePo> findByBatch(String batch) {
		return findBy("BATCH_ = ? ORDER BY CREATE_TIME_, ID_", batch);
	}

	/** 父实例调起的某流程（定义 key）的各子实例（运行中的与已结束的）的审批记录，按子实例与时间排序。 */
	public List<BpmApprovePo> findByParentInstId(String parentInstId, String procDefKey) {
		// Child instance IDs come from both BPM_INST and BPM_INST_HIS, so running and finished
		// children are included; the parent ID and definition key are each bound twice, once per
		// half of the UNION.
		return findBy("PROC_INST_ID_ IN (SELECT ID_ FROM BPM_INST WHERE PARENT_INST_ID_ = ? AND PROC_DEF_KEY_ = ?"
				+ " UNION SELECT ID_ FROM BPM_INST_HIS WHERE PARENT_INST_ID_ = ? AND PROC_DEF_KEY_ = ?) ORDER BY PROC_INST_ID_, CREATE_TIME_, ID_",
				parentInstId, procDefKey, parentInstId, procDefKey);
	}

	/** 各实例中这些动作（审批状态）的总次数（实例ID → 次数）。 */
	public Map<String, Integer> getActionTimesByProcInstIds(List<String> instIds, List<String> actions) {
		Map<String, Integer> map = new HashMap<String, Integer>();
		// Returns an empty map for null or empty input, since an empty IN list would not form
		// valid SQL; instances with no matching rows get no key, so a lookup on the result gives
		// null, not zero.
		if (instIds == null || instIds.isEmpty() || actions == null || actions.isEmpty()) {
			return map;
		}
		// All instance IDs go before all actions, in the same order as the two IN lists in the
		// SQL; for example, instIds [a, b] and actions [x] bind as a, b, x.
		List<Object> args = new ArrayList<Object>(instIds);
		args.addAll(actions);
		jdbcTemplate.query("SELECT PROC_INST_ID_, COUNT(*) FROM BPM_APPROVE WHERE PROC_INST_ID_ IN (" + placeholders(instIds.size()) + ") AND STATUS_ IN ("
				+ placeholders(actions.size()) + ") GROUP BY PROC_INST_ID_", rs -> {
					// GROUP BY yields one row per instance, so each instance ID is written to the
					// map exactly once.
					map.put(rs.getString(1), rs.getInt(2));
				}, args.toArray());
		return map;
	}
}
