/*
 * Domain service for task candidates. It only wires the repository into the inherited CRUD
 * operations.
 */
package com.lc.ibps.bpmn.domain;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskAssignPo;
import com.lc.ibps.bpmn.repository.BpmTaskAssignRepository;

/**
 * 任务候选人 领域对象。
 */
@Service
public class BpmTaskAssign extends AbstractDomain<BpmTaskAssignPo> {
	@Resource
	private BpmTaskAssignRepository bpmTaskAssignRepository;

	@Override
	protected AbstractRepository<BpmTaskAssignPo> getRepository() {
		return bpmTaskAssignRepository;
	}
}
