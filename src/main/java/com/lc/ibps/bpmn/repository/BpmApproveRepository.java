package com.lc.ibps.bpmn.repository;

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
}
