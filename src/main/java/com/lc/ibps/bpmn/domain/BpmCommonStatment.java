/*
 * Domain service for common phrases. Besides the inherited CRUD operations, it makes one phrase
 * the default for its action and creator, and switches phrases on or off.
 */
package com.lc.ibps.bpmn.domain;


import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmCommonStatmentPo;
import com.lc.ibps.bpmn.repository.BpmCommonStatmentRepository;

/**
 * 常用语 领域对象：删除、设为默认、启用/禁用。
 */
@Service
public class BpmCommonStatment extends AbstractDomain<BpmCommonStatmentPo> {
	@Resource
	private BpmCommonStatmentRepository bpmCommonStatmentRepository;

	@Override
	protected AbstractRepository<BpmCommonStatmentPo> getRepository() {
		return bpmCommonStatmentRepository;
	}

	/** 设为默认：同一用户同一动作下只有一条默认。 */
	public void setDefault(String id) {
		BpmCommonStatmentPo po = bpmCommonStatmentRepository.get(id);
		// An unknown id is ignored.
		if (po == null) {
			return;
		}
		// Clearing first leaves at most one default for each action and creator once this phrase
		// is set to "Y".
		bpmCommonStatmentRepository.clearDefault(po.getAction(), po.getCreateBy());
		po.setIsDefault("Y");
		update(po);
	}

	public void updateEnabled(String id, String enabled) {
		BpmCommonStatmentPo po = bpmCommonStatmentRepository.get(id);
		if (po != null) {
			// The enabled value is stored exactly as given.
			po.setEnabled(enabled);
			update(po);
		}
	}
}
