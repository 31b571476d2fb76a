/*
 * Brings the task mirrors of non-draft instances with an engine instance id into line with the
 * engine's open tasks. Engine tasks without a mirror row are cleared first, then BpmRuntime
 * rebuilds the mirrors, all within one transaction.
 */
package com.lc.ibps.bpmn.domain;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Resource;

import org.activiti.engine.task.Task;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.core.engine.BpmRuntime;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

/**
 * 待办同步：让运行中（及挂起）实例的任务镜像与引擎中的任务一致。
 */
@Service
public class BpmTaskPendding {
	@Resource
	private BpmInstRepository bpmInstRepository;
	@Resource
	private BpmTaskRepository bpmTaskRepository;
	@Resource
	private BpmRuntime bpmRuntime;

	@Transactional(rollbackFor = Exception.class)
	public void syncTaskPendding() {
		for (BpmInstPo inst : bpmInstRepository.findAll()) {
			// Draft instances, and instances with no engine instance id, are skipped.
			if (!ProcInstStatus.STATUS_DRAFT.getKey().equals(inst.getStatus()) && inst.getBpmnInstId() != null) {
				// 缺了任务行的引擎任务：先清掉其残留的候选人与待审批记录，再由同步重建，免得重复
				Set<String> mirrored = new HashSet<String>();
				for (BpmTaskPo po : bpmTaskRepository.findByInstId(inst.getId())) {
					mirrored.add(po.getId());
				}
				for (Task task : bpmRuntime.taskService().createTaskQuery().processInstanceId(inst.getBpmnInstId()).list()) {
					if (!mirrored.contains(task.getId())) {
						bpmRuntime.removeTask(task.getId());
					}
				}
				// Syncing runs after the cleanup, so rebuilt tasks do not meet leftover candidates
				// or approvals.
				bpmRuntime.syncTasks(inst);
			}
		}
	}
}
