package com.lc.ibps.bpmn.repository;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Repository;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;

/**
 * 流程任务 仓库（表 BPM_TASK，候选人在 BPM_TASK_ASSIGN）。
 */
@Repository
public class BpmTaskRepository extends AbstractRepository<BpmTaskPo> {
	public BpmTaskRepository() {
		super(BpmTaskPo.class, "BPM_TASK");
	}

	/**
	 * 用户的各类数量：待办 taskCount（参数 assignee、typeUser 为候选人及其类型）、已办 handledCount（参数 executorId）、
	 * 未读抄送 carbonCopyCount（参数 receiverId）。
	 */
	public Map<String, Object> queryByUserCountForFmOfAll(QueryFilter queryFilter) {
		Map<String, Object> params = queryFilter.getParams();
		Map<String, Object> counts = new HashMap<String, Object>();
		counts.put("taskCount", jdbcTemplate.queryForObject("SELECT COUNT(*) FROM BPM_TASK T WHERE EXISTS (SELECT 1 FROM BPM_TASK_ASSIGN A WHERE A.TASK_ID_ = T.ID_ AND A.TYPE_ = ? AND A.EXECUTOR_ = ?)",
				Integer.class, params.get("typeUser"), params.get("assignee")));
		counts.put("handledCount", jdbcTemplate.queryForObject("SELECT COUNT(*) FROM BPM_TASK_HANDLED WHERE EXECUTOR_ID_ = ?", Integer.class, params.get("executorId")));
		counts.put("carbonCopyCount", jdbcTemplate.queryForObject("SELECT COUNT(*) FROM BPM_TASK_CARBON_COPY WHERE RECEIVER_ID_ = ? AND (READ_ IS NULL OR READ_ <> 'Y')",
				Integer.class, params.get("receiverId")));
		return counts;
	}
}
