/*
 * Looks up the flows that a node of a process definition triggers, using the definition ID and the
 * node ID.
 */
package com.lc.ibps.bpmn.repository;

import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmTrigerFlowPo;

/**
 * 节点触发流程 仓库（表 BPM_TRIGER_FLOW）。
 */
@Repository
public class BpmTrigerFlowRepository extends AbstractRepository<BpmTrigerFlowPo> {
	public BpmTrigerFlowRepository() {
		super(BpmTrigerFlowPo.class, "BPM_TRIGER_FLOW");
	}

	public List<BpmTrigerFlowPo> findByDefIdAndNodeId(String defId, String nodeId) {
		return findBy("DEF_ID_ = ? AND NODE_ID_ = ?", defId, nodeId);
	}
}
