package com.lc.ibps.bpmn.utils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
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
		return HandlerValidationUtil.createUniqueHandlerValidator2(TASK_VALIDATE_KEY, TASK_VALIDATE_ACTION, null, id -> label(repository, id));
	}

	/** 批量办理的互斥校验器。 */
	public static IHandlerValidator<UniqueHandlerValidation> validationForBatch(BpmTaskRepository repository) {
		return HandlerValidationUtil.createUniqueHandlerValidator2(TASK_VALIDATE_KEY, TASK_VALIDATE_ACTION, null, id -> label(repository, id));
	}

	private static String label(BpmTaskRepository repository, String id) {
		BpmTaskPo task = repository.get(id);
		return task == null ? id : task.getSubject() + "-" + task.getName();
	}

	/** 逐个取得办理权；已有他人在办理时抛出 HandlingTaskException。 */
	public static void validation(IHandlerValidator<UniqueHandlerValidation> validator, String... ids) {
		if (ids == null) {
			return;
		}
		for (String id : ids) {
			HandlerValidationErrors errors = validator.validate(id);
			if (errors.hasError()) {
				throw new HandlingTaskException(String.join(",", errors.getErrors()));
			}
		}
	}

	/** 父实例所用流程的全局表单；没有父实例时为 null。 */
	public static IExtForm getParentGlobalForm(String procInstId) {
		BpmInstRepository repository = AppUtil.getBean(BpmInstRepository.class);
		BpmInstPo inst = repository.get(procInstId);
		if (inst == null || inst.getParentInstId() == null || "0".equals(inst.getParentInstId())) {
			return null;
		}
		BpmInstPo parent = repository.get(inst.getParentInstId());
		parent = parent != null ? parent : repository.getHistoryById(inst.getParentInstId());
		return parent == null ? null
				: AppUtil.getBean(IBpmDefineReader.class).<BpmProcExtendDefine>getBpmProcDefine(parent.getProcDefId()).getBpmProcExtendDefine().getGlobalForm();
	}

	/** 只保留可作为跳转目标的节点（去掉开始事件与网关）；null 不处理。 */
	public static void reserveNodeDefines(List<IBpmNodeDefine> nodes) {
		if (nodes != null) {
			nodes.removeIf(node -> NodeType.START.equals(node.getType()) || NodeType.EXCLUSIVEGATEWAY.equals(node.getType())
					|| NodeType.INCLUSIVEGATEWAY.equals(node.getType()) || NodeType.PARALLELGATEWAY.equals(node.getType()));
		}
	}

	/** 实例在并行或包含网关的分支中（有多个节点在运行）时不能驳回到发起人。 */
	public static void validationBetweenParallelOrInclusiveGateway(String taskId) {
		BpmTaskRepository repository = AppUtil.getBean(BpmTaskRepository.class);
		BpmTaskPo task = repository.get(taskId);
		if (task == null) {
			return;
		}
		Set<String> nodes = new HashSet<String>();
		for (BpmTaskPo running : repository.findByInstId(task.getProcInstId())) {
			nodes.add(running.getNodeId());
		}
		if (nodes.size() > 1) {
			throw new BaseException("任务处于并行或包含网关的分支中，不能驳回到发起人");
		}
	}
}
