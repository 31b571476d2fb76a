/*
 * Domain service for handled-task records that can insert a batch while skipping records that
 * already exist.
 */
package com.lc.ibps.bpmn.domain;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskHandledPo;
import com.lc.ibps.bpmn.repository.BpmTaskHandledRepository;

/**
 * 流程已办 领域对象：保存、批量新增（已有的跳过）与删除。
 */
@Service
public class BpmTaskHandled extends AbstractDomain<BpmTaskHandledPo> {
	@Resource
	private BpmTaskHandledRepository bpmTaskHandledRepository;

	@Override
	protected AbstractRepository<BpmTaskHandledPo> getRepository() {
		return bpmTaskHandledRepository;
	}

	/** 批量新增：同一任务同一办理人已有记录（或主键已存在）的跳过。 */
	public void createBatchIfAbsent(List<BpmTaskHandledPo> pos) {
		for (BpmTaskHandledPo po : pos) {
			// Existence is checked once per item through the repository before create. An empty
			// list inserts nothing.
			if (!bpmTaskHandledRepository.exists(po)) {
				create(po);
			}
		}
	}
}
