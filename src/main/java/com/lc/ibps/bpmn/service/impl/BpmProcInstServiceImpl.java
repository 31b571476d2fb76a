/*
 * Starts, drafts, suspends and resumes process instances on the Activiti engine while keeping the
 * platform's own instance and task records in step. To start, it finds the definition by ID or
 * key, refuses suspended ones and deploys it, then prepares the instance record, reusing a draft
 * when the command names one. Next it saves business data and starts the engine instance with the
 * business key and variables. After that it saves the record, attachments and synced tasks, and
 * may complete the first node automatically. Batch and async variants call through the self proxy
 * so the transactional settings of the target method apply.
 */
package com.lc.ibps.bpmn.service.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.runtime.ProcessInstance;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.cmd.ActionCmd;
import com.lc.ibps.bpmn.api.cmd.ProcInstCmd;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.BpmOperTypeEnum;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.service.BpmDefineService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.cmd.BaseActionCmd;
import com.lc.ibps.bpmn.cmd.IbpsProcInstCmd;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.core.engine.BpmRuntime;
import com.lc.ibps.bpmn.domain.BpmInst;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.BpmOperUtil;

/**
 * 流程实例服务：启动（首次使用时部署定义，保存业务数据，启动 Activiti 实例，保存发起时上传的附件，同步任务；
 * 流程设为跳过第一个节点时由发起人自动办结第一个节点）、草稿、挂起与恢复。
 */
@Service
public class BpmProcInstServiceImpl implements BpmProcInstService {
	@Resource
	private BpmRuntime bpmRuntime;
	@Resource
	private ProcessEngine processEngine;
	@Resource
	private BpmDefineService bpmDefineService;
	@Resource
	private IBpmDefineReader bpmDefineReader;
	@Resource
	private BpmInst bpmInst;
	@Resource
	private BpmInstRepository bpmInstRepository;
	@Resource
	private BpmTaskRepository bpmTaskRepository;
	@Resource
	@Lazy
	private BpmProcInstService self;

	@Override
	@Transactional(rollbackFor = Exception.class)
	public IBpmProcInst startProcInst(ProcInstCmd cmd) {
		BpmDefinePo define = getDefine(cmd);
		// A definition whose status equals the suspended key cannot be started, and the error
		// carries the definition name.
		if (ProcInstStatus.STATUS_SUSPEND.getKey().equals(define.getStatus())) {
			throw new BaseException(StateEnum.ERROR_BPMN_INSTANCE_HAS_BEEN_SUSPENDED.getCode(), StateEnum.ERROR_BPMN_INSTANCE_HAS_BEEN_SUSPENDED.getText(), define.getName());
		}
		// deploy returns the engine definition ID that is used to start the instance below.
		String bpmnDefId = bpmRuntime.deploy(define);
		BpmInstPo inst = prepareInst(cmd, define, ProcInstStatus.STATUS_RUNNING.getKey());
		inst.setBpmnDefId(bpmnDefId);
		try {
			// Business data is saved before the engine starts, under the business key that
			// prepareInst set.
			bpmRuntime.saveBusinessData(cmd, define.getId(), inst.getBizKey(), false);
			// The command goes into the thread context so that code run during the engine start
			// can read it; the finally block removes it.
			BpmnContextUtil.setActionCmd(cmd);
			Map<String, Object> variables = bpmRuntime.engineVariables(cmd);
			// startUser, the name that ${startUser} candidates resolve in BpmIdentityServiceImpl,
			// is always set to the command's current user, overriding any value from
			// engineVariables.
			variables.put("startUser", cmd.getCurUser());
			// Activiti keeps the authenticated user per thread and records it as the instance
			// starter. The finally block clears it so it does not stay on the thread.
			processEngine.getIdentityService().setAuthenticatedUserId(cmd.getCurUser());
			ProcessInstance processInstance = processEngine.getRuntimeService().startProcessInstanceById(bpmnDefId, inst.getBizKey(), variables);
			// The engine ID is set before the save so the stored record links to the Activiti
			// instance.
			inst.setBpmnInstId(processInstance.getId());
			bpmInst.save(inst);
			bpmRuntime.saveAttachments(inst, (BaseActionCmd) cmd);
			// Tasks are synced before skipFirstNode, which reads them back from the task
			// repository.
			bpmRuntime.syncTasks(inst);
			if (bpmDefineReader.getBpmProcDefine(define.getId()).getBpmProcExtendDefine().getExtendAttributes().isSkipFirstNode()) {
				skipFirstNode(inst, cmd);
			}
		} finally {
			// Runs on both success and failure, so an exception leaves neither the authenticated
			// user nor the command on the thread.
			processEngine.getIdentityService().setAuthenticatedUserId(null);
			BpmnContextUtil.removeActionCmd();
		}
		IbpsTaskFinishCmd startAction = new IbpsTaskFinishCmd();
		startAction.setInstId(inst.getId());
		startAction.setActionName(ActionType.START.getKey());
		BpmnContextUtil.setActionCmd(startAction);
		BpmnContextUtil.removeActionCmd();
		return inst;
	}

	/** 由发起人办结停在第一个节点上的任务（记为跳过）。 */
	private void skipFirstNode(BpmInstPo inst, ActionCmd cmd) {
		Set<String> firstNodes = new HashSet<String>();
		// A definition may have several first nodes, so all their IDs go into a set.
		for (IBpmNodeDefine node : bpmDefineReader.findStartNode(inst.getProcDefId())) {
			firstNodes.add(node.getNodeId());
		}
		for (BpmTaskPo task : bpmTaskRepository.findByInstId(inst.getId())) {
			if (firstNodes.contains(task.getNodeId())) {
				// Each task of the instance that sits at a first node is completed with SKIP
				// status, no opinion and no variables, under the start command.
				bpmRuntime.completeTask(task, NodeStatus.SKIP.getKey(), null, null, cmd);
			}
		}
	}

	private BpmDefinePo getDefine(ProcInstCmd cmd) {
		// The definition ID wins over the flow key when both are given.
		BpmDefinePo define = (BpmDefinePo) (StringUtil.isNotBlank(cmd.getProcDefId()) ? bpmDefineService.getBpmDefinitionByDefId(cmd.getProcDefId())
				: bpmDefineService.getBpmDefinitionByDefKey(cmd.getFlowKey()));
		if (define == null) {
			String key = StringUtil.isNotBlank(cmd.getProcDefId()) ? cmd.getProcDefId() : cmd.getFlowKey();
			throw new BaseException(StateEnum.ERROR_BPMN_NOT_EXISTED_KEY.getCode(), StateEnum.ERROR_BPMN_NOT_EXISTED_KEY.getText(), key);
		}
		return define;
	}

	/** 命令指向的草稿，或新的实例。 */
	private BpmInstPo prepareInst(ProcInstCmd cmd, BpmDefinePo define, String status) {
		// A command with an instance ID continues that stored draft. If no record is found, the
		// given ID becomes the ID of the new instance.
		BpmInstPo inst = StringUtil.isBlank(cmd.getInstId()) ? null : bpmInstRepository.get(cmd.getInstId());
		if (inst == null) {
			inst = new BpmInstPo();
			inst.setId(StringUtil.isBlank(cmd.getInstId()) ? UniqueIdUtil.getId() : cmd.getInstId());
			// New instances get "0" as parent instance ID and the command user as creator; a
			// reused draft keeps its stored values.
			inst.setParentInstId("0");
			inst.setCreateBy(cmd.getCurUser());
		}
		bpmRuntime.applyDefine(inst, define, cmd.getCurUserName());
		// A new business key is generated whenever the command gives none, even when a draft is
		// reused.
		inst.setBizKey(StringUtil.isBlank(cmd.getBusinessKey()) ? UniqueIdUtil.getId() : cmd.getBusinessKey());
		inst.setStatus(status);
		inst.setDataMode(cmd.getDataMode());
		// Only the IbpsProcInstCmd subtype carries tenant, system alias, form and summary fields.
		if (cmd instanceof IbpsProcInstCmd) {
			IbpsProcInstCmd procInstCmd = (IbpsProcInstCmd) cmd;
			inst.setTenantId(procInstCmd.getTenantId());
			inst.setSysAlias(procInstCmd.getSysAlias());
			inst.setBizForm(procInstCmd.getBizForm());
			inst.setSummary(procInstCmd.getSummary());
			inst.setFormUrl(procInstCmd.getFormUrl());
			inst.setFormUrlMobile(procInstCmd.getFormUrlMobile());
			inst.setFormUrlInst(procInstCmd.getFormUrlInst());
			inst.setFormUrlInstMobile(procInstCmd.getFormUrlInstMobile());
		}
		// The ID is written back to the command so the caller and later steps see which instance
		// was used.
		cmd.setInstId(inst.getId());
		return inst;
	}

	@Override
	public void startProcInst(List<ProcInstCmd> cmds) {
		// Delegates to startProcInsts and discards the started instances.
		startProcInsts(cmds);
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public List<IBpmProcInst> startProcInsts(List<ProcInstCmd> cmds) {
		List<IBpmProcInst> list = new ArrayList<IBpmProcInst>();
		for (ProcInstCmd cmd : cmds) {
			// Each start goes through the proxy and joins this method's transaction, so an
			// exception on any command rolls back every start in the list.
			list.add(self.startProcInst(cmd));
		}
		return list;
	}

	@Override
	public void startProcInstAsync(ProcInstCmd cmd) {
		// Runs later through bpmRuntime.async, calling through self so that startProcInst's
		// transaction applies.
		bpmRuntime.async(cmd, () -> self.startProcInst(cmd));
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public IBpmProcInst saveDraft(ProcInstCmd cmd) {
		BpmDefinePo define = getDefine(cmd);
		// A draft skips deploy and engine start: only business data and the record with draft
		// status are saved.
		BpmInstPo inst = prepareInst(cmd, define, ProcInstStatus.STATUS_DRAFT.getKey());
		bpmRuntime.saveBusinessData(cmd, define.getId(), inst.getBizKey(), false);
		bpmInst.save(inst);
		return inst;
	}

	@Override
	public void saveDraftAsync(ProcInstCmd cmd) {
		bpmRuntime.async(cmd, () -> self.saveDraft(cmd));
	}

	@Override
	public IBpmProcInst getProcInst(String instId) {
		return bpmInstRepository.getRunningOrHistory(instId);
	}

	@Override
	public IBpmProcInst getProcInstByBpmnInst(String bpmnInstId) {
		return bpmInstRepository.getByBpmnInstId(bpmnInstId);
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void suspendProcInst(String procInstId, String bpmnInstId) {
		changeSuspension(procInstId, bpmnInstId, true);
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void recoverProcInst(String procInstId, String bpmnInstId) {
		changeSuspension(procInstId, bpmnInstId, false);
	}

	private void changeSuspension(String procInstId, String bpmnInstId, boolean suspend) {
		BpmInstPo inst = bpmInstRepository.get(procInstId);
		String status = suspend ? ProcInstStatus.STATUS_SUSPEND.getKey() : ProcInstStatus.STATUS_RUNNING.getKey();
		// A missing instance, or one already in the target status, is a no-op, so suspending twice
		// does nothing the second time.
		if (inst == null || status.equals(inst.getStatus())) {
			return;
		}
		if (suspend) {
			// The engine call uses the engine ID passed in, not one read from the record.
			processEngine.getRuntimeService().suspendProcessInstanceById(bpmnInstId);
		} else {
			processEngine.getRuntimeService().activateProcessInstanceById(bpmnInstId);
		}
		inst.setStatus(status);
		bpmInstRepository.update(inst);
		// Task suspend flags follow the instance, which is what makes check() in task handling
		// refuse tasks of a suspended instance.
		bpmTaskRepository.updateSuspendState(procInstId, suspend ? BpmTaskPo.SUSPEND : BpmTaskPo.ACTIVE);
		BpmOperUtil.saveInstLog(suspend ? BpmOperTypeEnum.SUSPEND : BpmOperTypeEnum.RECOVER, ContextUtil.getCurrentUserId(), inst.getSubject(), procInstId);
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void batchSuspendProcInst(String taskIds) {
		// Task IDs are comma-separated and trimmed, and unknown IDs are skipped. Several tasks of
		// one instance suspend it only once, because the status check makes later calls no-ops.
		for (String taskId : StringUtil.split(taskIds, ",")) {
			BpmTaskPo task = bpmTaskRepository.get(taskId.trim());
			if (task != null) {
				changeSuspension(task.getProcInstId(), task.getBpmnInstId(), true);
			}
		}
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void batchRecoverProcInst(String taskIds) {
		for (String taskId : StringUtil.split(taskIds, ",")) {
			BpmTaskPo task = bpmTaskRepository.get(taskId.trim());
			if (task != null) {
				changeSuspension(task.getProcInstId(), task.getBpmnInstId(), false);
			}
		}
	}
}
