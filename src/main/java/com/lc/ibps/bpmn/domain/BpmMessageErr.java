/*
 * Domain service for process message error records. It only wires the repository into the
 * inherited CRUD operations.
 */
package com.lc.ibps.bpmn.domain;


import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmMessageErrPo;
import com.lc.ibps.bpmn.repository.BpmMessageErrRepository;

/**
 * 流程消息错误记录 领域对象。
 */
@Service
public class BpmMessageErr extends AbstractDomain<BpmMessageErrPo> {
	@Resource
	private BpmMessageErrRepository bpmMessageErrRepository;

	@Override
	protected AbstractRepository<BpmMessageErrPo> getRepository() {
		return bpmMessageErrRepository;
	}
}
