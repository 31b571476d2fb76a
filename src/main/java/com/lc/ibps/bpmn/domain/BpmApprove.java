/*
 * Domain service for approval records. It inherits the create, update and delete operations of
 * AbstractDomain, which work through the repository returned here.
 */
package com.lc.ibps.bpmn.domain;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmApprovePo;
import com.lc.ibps.bpmn.repository.BpmApproveRepository;

/**
 * 审批记录 领域对象。
 */
@Service
public class BpmApprove extends AbstractDomain<BpmApprovePo> {
	@Resource
	private BpmApproveRepository bpmApproveRepository;

	@Override
	protected AbstractRepository<BpmApprovePo> getRepository() {
		return bpmApproveRepository;
	}
}
