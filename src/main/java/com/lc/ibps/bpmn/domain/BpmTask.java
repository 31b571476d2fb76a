/*
 * Domain service for task mirrors. It defaults the suspend state on save and deletes candidates
 * together with their tasks. Assigning a task replaces its candidates and the pending approval's
 * executors, and locking sets or clears the lock user.
 */
package com.lc.ibps.bpmn.domain;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.core.engine.BpmRuntime;
import com.lc.ibps.bpmn.persistence.entity.BpmApprovePo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskAssignPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmApproveRepository;
import com.lc.ibps.bpmn.repository.BpmTaskAssignRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

/**
 * 流程任务 领域对象：保存、删除、指派、锁定与解锁。
 */
@Service
public class BpmTask extends AbstractDomain<BpmTaskPo> {
	@Resource
	private BpmTaskRepository bpmTaskRepository;
	@Resource
	private BpmTaskAssignRepository bpmTaskAssignRepository;
	@Resource
	private BpmRuntime bpmRuntime;
	@Resource
	private BpmApproveRepository bpmApproveRepository;

	@Override
	protected AbstractRepository<BpmTaskPo> getRepository() {
		return bpmTaskRepository;
	}

	/** 保存；未给挂起状态时为未挂起（与表的默认值一致）。 */
	@Override
	public void save(BpmTaskPo po) {
		// A blank suspend state becomes ACTIVE before the inherited save.
		if (StringUtil.isBlank(po.getSuspendState())) {
			po.setSuspendState(BpmTaskPo.ACTIVE);
		}
		super.save(po);
	}

	/**
	 * Each item goes through save, so the suspend-state default applies to batches too.
	 */
	public void saveBatch(List<BpmTaskPo> pos) {
		for (BpmTaskPo po : pos) {
			save(po);
		}
	}

	/** 删除任务及其候选人。 */
	@Override
	public void deleteByIds(String... ids) {
		for (String id : ids) {
			// Candidate rows are deleted before their tasks.
			bpmTaskAssignRepository.deleteByTaskId(id);
		}
		super.deleteByIds(ids);
	}

	/** 把任务指派给这些用户：候选人与待审批记录的执行人换为指派的用户。 */
	public void assignee(String[] taskIds, String[] userIds) {
		// The users are resolved once and shared by every task.
		List<BpmIdentity> users = new ArrayList<BpmIdentity>();
		for (String userId : userIds) {
			users.add(bpmRuntime.user(userId));
		}
		for (String taskId : taskIds) {
			BpmTaskPo task = bpmTaskRepository.get(taskId);
			if (task == null) {
				// Unknown task ids are skipped.
				continue;
			}
			// The old candidates are removed first, so the task's candidates become exactly the
			// assigned users, saved with the assign type.
			bpmTaskAssignRepository.deleteByTaskId(taskId);
			bpmRuntime.saveCandidates(task, users, BpmTaskAssignPo.ASSIGN_TYPE_ASSIGN);
			BpmApprovePo pending = bpmApproveRepository.getByTaskId(taskId, NodeStatus.PENDING.getKey());
			if (pending != null) {
				// The pending approval record's qualified executors become the JSON of the
				// assigned identities.
				pending.setQualfiedExecutor(JacksonUtil.toJsonString(users));
				bpmApproveRepository.update(pending);
			}
		}
	}

	/** 锁定：任务的锁定人为 po 的 lockUser。 */
	public void lock(BpmTaskPo po) {
		bpmTaskRepository.updateLock(po.getId(), po.getLockUser());
	}

	/** 解锁。 */
	public void unlock(BpmTaskPo po) {
		// A null lock user clears the lock.
		bpmTaskRepository.updateLock(po.getId(), null);
	}
}
