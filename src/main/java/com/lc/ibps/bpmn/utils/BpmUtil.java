/*
 * Helpers for flow handling: a validator that lets only one handler work on a task at a time, the
 * parent instance's global form, trimming node lists to jump targets, and a check that stops
 * reject-to-start inside parallel or inclusive branches.
 */
package com.lc.ibps.bpmn.utils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationErrors;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.exception.HandlingTaskException;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.IExtForm;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

/**
 * 流程工具：任务“正在办理”的互斥校验、父流程的全局表单、节点列表整理与并行分支校验。
 */
public class BpmUtil {
	public static final String TASK_VALIDATE_KEY = "bpm.task";
	public static final String TASK_VALIDATE_ACTION = "handle";

	/** 单个任务办理的互斥校验器：以任务主题为提示名称。 */
	public static IHandlerValidator<UniqueHandlerValidation> validationForCount(BpmTaskRepository repository) {
		// The validator is keyed by bpm.task and handle. Its label is "subject-name", or the bare
		// id when the task no longer exists.
		return HandlerValidationUtil.createUniqueHandlerValidator2(TASK_VALIDATE_KEY, TASK_VALIDATE_ACTION, null, id -> label(repository, id));
	}

	/** 批量办理的互斥校验器：与单个任务的相同。 */
	public static IHandlerValidator<UniqueHandlerValidation> validationForBatch(BpmTaskRepository repository) {
		// Batch handling uses the same validator, so single and batch handling share one key.
		return validationForCount(repository);
	}

	private static String label(BpmTaskRepository repository, String id) {
		BpmTaskPo task = repository.get(id);
		return task == null ? id : task.getSubject() + "-" + task.getName();
	}

	/** 逐个取得办理权；已有他人在办理时抛出 HandlingTaskException。 */
	public static void validation(IHandlerValidator<UniqueHandlerValidation> validator, String... ids) {
		// A null array does nothing. An empty array also leaves the loop without checks.
		if (ids == null) {
			return;
		}
		for (String id : ids) {
			HandlerValidationErrors errors = validator.validate(id);
			// Stops at the first id with errors, joining its messages. Later ids are not checked.
			if (errors.hasError()) {
				throw new HandlingTaskException(String.join(",", errors.getErrors()));
			}
		}
	}

	/** 父实例所用流程的全局表单；没有父实例时为 null。 */
	public static IExtForm getParentGlobalForm(String procInstId) {
		BpmInstRepository repository = AppUtil.getBean(BpmInstRepository.class);
		BpmInstPo inst = repository.get(procInstId);
		// A parent id of "0" means no parent, the same as null.
		if (inst == null || inst.getParentInstId() == null || "0".equals(inst.getParentInstId())) {
			return null;
		}
		// The parent may be running or already in history.
		BpmInstPo parent = repository.getRunningOrHistory(inst.getParentInstId());
		return parent == null ? null
				: AppUtil.getBean(IBpmDefineReader.class).<BpmProcExtendDefine>getBpmProcDefine(parent.getProcDefId()).getBpmProcExtendDefine().getGlobalForm();
	}

	/** 只保留可作为跳转目标的节点（去掉开始事件与网关）；null 不处理。 */
	public static void reserveNodeDefines(List<IBpmNodeDefine> nodes) {
		if (nodes != null) {
			// Removes start events and gateways from the given list in place.
			nodes.removeIf(node -> NodeType.START.equals(node.getType()) || node.getType().isGateway());
		}
	}

	/** 任务节点处于并行或包含网关的分支上（向前追溯先遇到未汇聚的分支网关）时不能驳回到发起人。 */
	public static void validationBetweenParallelOrInclusiveGateway(String taskId) {
		BpmTaskPo task = AppUtil.getBean(BpmTaskRepository.class).get(taskId);
		if (task == null) {
			return;
		}
		IBpmNodeDefine node = AppUtil.getBean(IBpmDefineReader.class).getNode(task.getProcDefId(), task.getNodeId());
		// The visited set is shared by the whole search, so each node is entered once and cycles
		// end.
		if (node != null && inBranch(node, 0, new HashSet<String>())) {
			throw new BaseException(I18nUtil.getMessage("com.lc.ibps.bpmn.utils.BpmUtil.rejectToStart.inBranch"));
		}
	}

	/** 沿来路向前：经过汇聚网关层数加一，经过分支网关层数减一，减到负数即在分支上。 */
	private static boolean inBranch(IBpmNodeDefine node, int depth, Set<String> visited) {
		for (IBpmNodeDefine income : node.getIncomeNodeList()) {
			if (!visited.add(income.getNodeId())) {
				continue;
			}
			int level = depth;
			if (NodeType.PARALLELGATEWAY.equals(income.getType()) || NodeType.INCLUSIVEGATEWAY.equals(income.getType())) {
				// A gateway with several incoming lines joins (+1), and one with several outgoing
				// lines forks (−1). In start→F→A, the search from A meets fork F at level −1, so A
				// is on a branch. In F→A,B→J→C, the search from C gets +1 at J and falls back to 0
				// at F, so C is not.
				level += (income.getIncomeNodeList().size() > 1 ? 1 : 0) - (income.getOutgoingNodeList().size() > 1 ? 1 : 0);
			}
			if (level < 0 || inBranch(income, level, visited)) {
				return true;
			}
		}
		return false;
	}
}
