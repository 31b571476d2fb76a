/*
 * Counts how many reminder records a user has on each process instance, using one grouped query.
 */
package com.lc.ibps.bpmn.repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskReminderRecPo;

/**
 * 催办记录 仓库（表 BPM_TASK_REMINDER_REC）。
 */
@Repository
public class BpmTaskReminderRecRepository extends AbstractRepository<BpmTaskReminderRecPo> {
	public BpmTaskReminderRecRepository() {
		super(BpmTaskReminderRecPo.class, "BPM_TASK_REMINDER_REC");
	}

	/** 该用户在各实例上被催办的次数（实例ID → 次数）。 */
	public Map<String, Integer> findRemindTimesByUserId(String userId, List<String> instIds) {
		// Instances with no reminder rows are left out of the map rather than mapped to zero. A
		// null or empty ID list returns an empty map without querying.
		Map<String, Integer> map = new HashMap<String, Integer>();
		if (instIds == null || instIds.isEmpty()) {
			return map;
		}
		List<Object> args = new ArrayList<Object>();
		args.add(userId);
		args.addAll(instIds);
		// The user ID goes first and the instance IDs follow, matching USER_ID_ and then the IN
		// placeholders. The callback puts one map entry for each grouped row.
		jdbcTemplate.query("SELECT PROC_INST_ID_, COUNT(*) FROM BPM_TASK_REMINDER_REC WHERE USER_ID_ = ? AND PROC_INST_ID_ IN (" + placeholders(instIds.size())
				+ ") GROUP BY PROC_INST_ID_", rs -> {
					map.put(rs.getString(1), rs.getInt(2));
				}, args.toArray());
		return map;
	}
}
