package com.lc.ibps.bpmn.repository;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;

/**
 * 流程实例 仓库（表 BPM_INST）。
 */
@Repository
public class BpmInstRepository extends AbstractRepository<BpmInstPo> {
	public BpmInstRepository() {
		super(BpmInstPo.class, "BPM_INST");
	}
}
