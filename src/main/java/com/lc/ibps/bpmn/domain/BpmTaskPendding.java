package com.lc.ibps.bpmn.domain;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.core.engine.BpmRuntime;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.repository.BpmInstRepository;

/**
 * 待办同步：让运行中（及挂起）实例的任务镜像与引擎中的任务一致。
 */
@Service
public class BpmTaskPendding {
	@Resource
	private BpmInstRepository bpmInstRepository;
	@Resource
	private BpmRuntime bpmRuntime;

	@Transactional(rollbackFor = Exception.class)
	public void syncTaskPendding() {
		for (BpmInstPo inst : bpmInstRepository.findAll()) {
			if (!ProcInstStatus.STATUS_DRAFT.getKey().equals(inst.getStatus()) && inst.getBpmnInstId() != null) {
				bpmRuntime.syncTasks(inst);
			}
		}
	}
}
