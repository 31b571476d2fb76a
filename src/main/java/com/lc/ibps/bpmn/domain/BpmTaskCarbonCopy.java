/*
 * Domain service for carbon copies. On top of the inherited CRUD operations, it can mark a copy as
 * read.
 */
package com.lc.ibps.bpmn.domain;


import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskCarbonCopyPo;
import com.lc.ibps.bpmn.repository.BpmTaskCarbonCopyRepository;

/**
 * 流程抄送 领域对象：保存、批量新增、删除与设为已读。
 */
@Service
public class BpmTaskCarbonCopy extends AbstractDomain<BpmTaskCarbonCopyPo> {
	@Resource
	private BpmTaskCarbonCopyRepository bpmTaskCarbonCopyRepository;

	@Override
	protected AbstractRepository<BpmTaskCarbonCopyPo> getRepository() {
		return bpmTaskCarbonCopyRepository;
	}

	public void read(String id) {
		// The read state is changed only through the repository, by id.
		bpmTaskCarbonCopyRepository.read(id);
	}
}
