/*
 * Repository for node jump ranges in BPM_DEFINE_JUMP_RANGE. Besides the generic operations it has
 * one lookup, which needs the definition ID and the node ID together.
 */
package com.lc.ibps.bpmn.repository;


import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmDefineJumpRangePo;

/**
 * 节点跳转范围 仓库（表 BPM_DEFINE_JUMP_RANGE）。
 */
@Repository
public class BpmDefineJumpRangeRepository extends AbstractRepository<BpmDefineJumpRangePo> {
	public BpmDefineJumpRangeRepository() {
		super(BpmDefineJumpRangePo.class, "BPM_DEFINE_JUMP_RANGE");
	}

	public BpmDefineJumpRangePo getByDefIdNodeId(String defId, String nodeId) {
		return getBy("DEF_ID_ = ? AND NODE_ID_ = ?", defId, nodeId);
	}
}
