/*
 * Counts operation-log rows in BPM_OPER_LOG per process instance for a single operation type,
 * running the aggregate through JdbcTemplate directly.
 */
package com.lc.ibps.bpmn.repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmOperLogPo;

/**
 * 流程操作日志 仓库（表 BPM_OPER_LOG）。
 */
@Repository
public class BpmOperLogRepository extends AbstractRepository<BpmOperLogPo> {
	public BpmOperLogRepository() {
		super(BpmOperLogPo.class, "BPM_OPER_LOG");
	}

	/** 各实例某类操作的次数（实例ID → 次数）。 */
	public Map<String, Integer> findRecordsByInstIdsOperType(List<String> instIds, String operType) {
		Map<String, Integer> map = new HashMap<String, Integer>();
		// Null or empty input returns an empty map, and instances with no matching rows never get
		// a key, so a lookup gives null, not zero.
		if (instIds == null || instIds.isEmpty()) {
			return map;
		}
		// Instance IDs bind first for the IN list, and operType binds last for OPER_TYPE_.
		List<Object> args = new ArrayList<Object>(instIds);
		args.add(operType);
		jdbcTemplate.query("SELECT PROC_INST_ID_, COUNT(*) FROM BPM_OPER_LOG WHERE PROC_INST_ID_ IN (" + placeholders(instIds.size()) + ") AND OPER_TYPE_ = ? GROUP BY PROC_INST_ID_",
				rs -> {
					map.put(rs.getString(1), rs.getInt(2));
				}, args.toArray());
		return map;
	}
}
