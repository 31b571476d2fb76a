/*
 * Repository for process message error records in BPM_MESSAGE_ERR, using only the generic
 * AbstractRepository operations for that table.
 */
package com.lc.ibps.bpmn.repository;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmMessageErrPo;

/**
 * 流程消息错误记录 仓库（表 BPM_MESSAGE_ERR）。
 */
@Repository
public class BpmMessageErrRepository extends AbstractRepository<BpmMessageErrPo> {
	public BpmMessageErrRepository() {
		super(BpmMessageErrPo.class, "BPM_MESSAGE_ERR");
	}
}
