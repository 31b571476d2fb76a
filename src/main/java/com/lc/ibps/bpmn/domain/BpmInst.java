/*
 * Domain service for process instances. Deleting an instance removes the engine instance, its
 * child instances, its task mirrors and its row, all in one transaction. A path simulation works
 * out the definition id and hands the simulation to BpmFlowPathServiceImpl.
 */
package com.lc.ibps.bpmn.domain;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.core.engine.BpmRuntime;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmInstHisRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.service.impl.BpmFlowPathServiceImpl;
import com.lc.ibps.bpmn.vo.FlowPathSimulationResultVo;
import com.lc.ibps.bpmn.vo.FlowPathSimulationVo;

/**
 * 流程实例 领域对象：保存、删除与路径模拟。
 */
@Service
public class BpmInst extends AbstractDomain<BpmInstPo> {
	@Resource
	private BpmInstRepository bpmInstRepository;
	@Resource
	private BpmInstHisRepository bpmInstHisRepository;
	@Resource
	private BpmTaskRepository bpmTaskRepository;
	@Resource
	private BpmRuntime bpmRuntime;
	@Resource
	private BpmFlowPathServiceImpl bpmFlowPathServiceImpl;

	@Override
	protected AbstractRepository<BpmInstPo> getRepository() {
		return bpmInstRepository;
	}

	/** 删除实例：运行中的同时删除引擎中的实例、外部子流程的子实例与任务镜像，已结束的删除历史记录。 */
	@Transactional(rollbackFor = Exception.class)
	public void removeByIds(String... ids) {
		for (String id : ids) {
			BpmInstPo inst = bpmInstRepository.get(id);
			// An id that has no running-instance row is taken as finished, and its history rows
			// are deleted instead.
			if (inst == null) {
				bpmInstHisRepository.deleteByIds(id);
				continue;
			}
			// The engine instance is deleted before its child rows and its own row.
			bpmRuntime.deleteEngineInstance(inst, "删除");
			for (BpmInstPo sub : bpmInstRepository.findByParentInstId(id)) {
				// Child instances are found by parent id and removed by recursion, so nesting at
				// any depth is handled inside the same transaction.
				removeByIds(sub.getId());
			}
			for (BpmTaskPo task : bpmTaskRepository.findByInstId(id)) {
				// Each task mirror is removed through BpmRuntime rather than by deleting rows
				// directly.
				bpmRuntime.removeTask(task.getId());
			}
			bpmInstRepository.deleteByIds(id);
		}
	}

	/** 实例（或定义的新实例）按给定数据会经过的节点及其执行人。 */
	public List<FlowPathSimulationResultVo> flowPaths(FlowPathSimulationVo vo) {
		String defId = vo.getDefId();
		// When an instance id is given, the definition comes from that instance, running or
		// historic, and overrides vo's defId.
		if (StringUtil.isNotBlank(vo.getInstId())) {
			defId = bpmInstRepository.getRunningOrHistory(vo.getInstId()).getProcDefId();
		}
		return bpmFlowPathServiceImpl.simulate(defId, vo.getInstId(), vo.getData());
	}
}
