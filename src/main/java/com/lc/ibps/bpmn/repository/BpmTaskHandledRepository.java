/*
 * Queries and checks records of tasks already handled, adding optional LIKE filters on executor
 * name and node name to the paged query.
 */
package com.lc.ibps.bpmn.repository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskHandledPo;

/**
 * 流程已办 仓库（表 BPM_TASK_HANDLED）。
 */
@Repository
public class BpmTaskHandledRepository extends AbstractRepository<BpmTaskHandledPo> {
	public BpmTaskHandledRepository() {
		super(BpmTaskHandledPo.class, "BPM_TASK_HANDLED");
	}

	/** 参数 executorName、nodeName 为模糊匹配（调用方已加 %）。 */
	@Override
	public List<BpmTaskHandledPo> query(QueryFilter queryFilter) {
		List<String> conds = new ArrayList<String>();
		List<Object> extra = new ArrayList<Object>();
		// Index 0 is reserved for the SQL fragment, which is filled in once the conditions are
		// known. The values follow in the same order as their placeholders.
		extra.add(null);
		if (queryFilter.getParams().get("executorName") != null) {
			conds.add("EXECUTOR_NAME_ LIKE ?");
			extra.add(queryFilter.getParams().get("executorName"));
		}
		if (queryFilter.getParams().get("nodeName") != null) {
			conds.add("NODE_NAME_ LIKE ?");
			extra.add(queryFilter.getParams().get("nodeName"));
		}
		if (conds.isEmpty()) {
			return query(queryFilter, null);
		}
		// With both parameters set, extra becomes ["EXECUTOR_NAME_ LIKE ? AND NODE_NAME_ LIKE ?",
		// executorName, nodeName].
		extra.set(0, String.join(" AND ", conds));
		return query(queryFilter, extra);
	}

	/**
	 * True when a row with the record's own ID exists, or when any row already links the same task
	 * and executor. The second lookup runs only if the first one does not match.
	 */
	public boolean exists(BpmTaskHandledPo po) {
		return (po.getId() != null && get(po.getId()) != null)
				|| !findBy("TASK_ID_ = ? AND EXECUTOR_ID_ = ?", po.getTaskId(), po.getExecutorId()).isEmpty();
	}
}
