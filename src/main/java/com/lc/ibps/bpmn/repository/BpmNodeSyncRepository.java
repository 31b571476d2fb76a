/*
 * Repository for node executor sync settings in BPM_NODE_SYNC, with one batch lookup over several
 * definition IDs.
 */
package com.lc.ibps.bpmn.repository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmNodeSyncPo;

/**
 * 节点执行人同步设置 仓库（表 BPM_NODE_SYNC）。
 */
@Repository
public class BpmNodeSyncRepository extends AbstractRepository<BpmNodeSyncPo> {
	public BpmNodeSyncRepository() {
		super(BpmNodeSyncPo.class, "BPM_NODE_SYNC");
	}

	public List<BpmNodeSyncPo> findByDefIds(List<String> defIds) {
		// Returns a new empty list for null or empty input, since an empty IN list would not form
		// valid SQL.
		if (defIds == null || defIds.isEmpty()) {
			return new ArrayList<BpmNodeSyncPo>();
		}
		return findBy("DEF_ID_ IN (" + placeholders(defIds.size()) + ")", defIds.toArray());
	}
}
