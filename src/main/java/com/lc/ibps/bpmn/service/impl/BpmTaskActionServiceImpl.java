/*
 * Handles one task action from a finish command. It checks lock, suspension and permission, saves
 * business data, then acts by type. Save stops there. Notify and upload only log, and a custom
 * action only starts its trigger flows. Any other action completes or moves the task, then starts
 * trigger flows bound to that action. Completion either lets the engine complete the task, after
 * counting a sign-task vote, or records the approval and runs BpmJumpCmd to the target node before
 * syncing tasks. For direct return after a reject, it writes BpmExecPo rows that a later
 * completion reads as its target.
 */
package com.lc.ibps.bpmn.service.impl;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.activiti.engine.ProcessEngine;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.PermissionException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.fw.utils.FwMessageUtil;
import com.lc.ibps.bpmn.api.cmd.ProcInstCmd;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.exception.LockedTaskException;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.exception.SuspendException;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.cmd.IbpsProcInstCmd;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.core.engine.BpmJumpCmd;
import com.lc.ibps.bpmn.core.engine.BpmRuntime;
import com.lc.ibps.bpmn.core.engine.BpmSignCollection;
import com.lc.ibps.bpmn.persistence.entity.BpmApprovePo;
import com.lc.ibps.bpmn.persistence.entity.BpmExecPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskHandledPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTrigerFlowPo;
import com.lc.ibps.bpmn.repository.BpmApproveRepository;
import com.lc.ibps.bpmn.repository.BpmExecRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskAssignRepository;
import com.lc.ibps.bpmn.repository.BpmTaskHandledRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.repository.BpmTrigerFlowRepository;
import com.lc.ibps.bpmn.utils.BpmPermissionUtil;

/**
 * 任务办理：按命令的动作驱动 Activiti。同意、反对、弃权办结任务（会签任务计票）；保存只存数据；
 * 驳回（到指定节点或上一节点）、驳回到发起人、驳回到上一步、撤回、选择路径与自由跳转把执行移到目标节点；
 * 按原路返回（backHandMode 为 direct）时被驳回到的任务办结后直接回到驳回的节点。办结时启动节点上为该动作
 * 配置的触发流程；自定义动作只启动其触发流程。通知更新附件、上传附件只记录，任务保留。
 * 每个办结的任务留下审批记录与办理人的已办记录。
 */
@Service
public class BpmTaskActionServiceImpl implements BpmTaskActionService {
	/** 只记动作、不办结任务的审批记录状态。 */
	private static final List<String> LOG_ONLY_STATUS = Arrays.asList(NodeStatus.UPLOAD_ATTA.getKey(), NodeStatus.INFORM_UPDATE_ATTA.getKey(),
			NodeStatus.TRIGGER.getKey());
	/**
	 * Compared with the command's backHandMode in complete() to decide whether a reject sets up
	 * direct return.
	 */
	public static final String BACK_HAND_DIRECT = "direct";

	@Resource
	private BpmRuntime bpmRuntime;
	@Resource
	private ProcessEngine processEngine;
	@Resource
	private BpmTaskRepository bpmTaskRepository;
	@Resource
	private BpmTaskAssignRepository bpmTaskAssignRepository;
	@Resource
	private BpmInstRepository bpmInstRepository;
	@Resource
	private BpmApproveRepository bpmApproveRepository;
	@Resource
	private BpmExecRepository bpmExecRepository;
	@Resource
	private BpmTaskHandledRepository bpmTaskHandledRepository;
	@Resource
	private BpmTrigerFlowRepository bpmTrigerFlowRepository;
	@Resource
	private IBpmDefineReader bpmDefineReader;
	@Resource
	@Lazy
	private BpmProcInstService bpmProcInstService;
	/**
	 * This is the bean's own proxy, used by the batch and async methods so that finishTask's
	 * transaction applies on each call.
	 */
	@Resource
	@Lazy
	private BpmTaskActionService self;

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void finishTask(IbpsTaskFinishCmd cmd) {
		BpmTaskPo task = bpmTaskRepository.get(cmd.getTaskId());
		if (task == null) {
			throw new NoTaskException(String.format(StateEnum.ERROR_BPMN_NO_TASK.getText(), cmd.getTaskId()));
		}
		// A blank action name means agree.
		String action = StringUtil.isBlank(cmd.getActionName()) ? NodeStatus.AGREE.getKey() : cmd.getActionName();
		check(task, cmd, action);
		BpmInstPo inst = bpmInstRepository.get(task.getProcInstId());
		cmd.setInstId(inst.getId());
		// The command is put in the context before anything else, and the finally block removes it
		// on every path, including the early returns.
		BpmnContextUtil.setActionCmd(cmd);
		try {
			// Data is saved first for every action, so save, notify and upload also keep the
			// submitted form.
			bpmRuntime.saveBusinessData(cmd, task.getProcDefId(), inst.getBizKey(), true);
			if (NodeStatus.SAVE.getKey().equals(action)) {
				// Save ends here: the task stays open and no approval record is written.
				return;
			}
			if (NodeStatus.INFORM_UPDATE_ATTA.getKey().equals(action)) {
				logAction(task, action, cmd);
				// The message goes to the instance creator, using the template "bpm-" followed by
				// the action key.
				FwMessageUtil.sendMessageByTemplate("bpm-" + action, FwMessageUtil.buildSendMessageVariables(inst.getCreateBy(), bpmRuntime.userName(inst.getCreateBy())),
						messageVars(task, cmd));
				return;
			}
			if (NodeStatus.UPLOAD_ATTA.getKey().equals(action)) {
				bpmRuntime.saveAttachments(inst, cmd);
				logAction(task, action, cmd);
				return;
			}
			if (ActionType.CUSTOM.getKey().equals(action)) {
				// A custom action matches triggers by its actionAlias instead of the action name,
				// and does not complete the task.
				trigger(task, inst, cmd, cmd.getActionAlias());
				return;
			}
			complete(task, inst, cmd, action);
			// Triggers run only after completion, matched on the action name.
			trigger(task, inst, cmd, action);
		} finally {
			BpmnContextUtil.removeActionCmd();
		}
	}

	/** 锁定、挂起与办理权限的检查；撤回要求是上一步的办理人。 */
	private void check(BpmTaskPo task, IbpsTaskFinishCmd cmd, String action) {
		// A non-blank result from the lock lookup for this task and user refuses the action.
		if (StringUtil.isNotBlank(bpmTaskRepository.isLockByUserId(task.getId(), cmd.getCurUser()))) {
			throw new LockedTaskException(StateEnum.ERROR_BPMN_LOCKED_TASK.getText());
		}
		if (BpmTaskPo.SUSPEND.equals(task.getSuspendState())) {
			throw new SuspendException(StateEnum.ERROR_BPMN_SUSPEND_TASK.getText());
		}
		// Super users skip only the permission check; lock and suspension above still apply to
		// them.
		if (cmd.isSuperUser()) {
			return;
		}
		boolean permitted;
		if (ActionType.REVOKE.getKey().equals(action)) {
			BpmApprovePo previous = previousApproval(task);
			// Revoke is allowed only to the auditor of the record that previousApproval finds; no
			// such record means no permission.
			permitted = previous != null && cmd.getCurUser().equals(previous.getAuditor());
		} else {
			// Every other action requires the user to be among the task's assigned candidates.
			permitted = BpmPermissionUtil.isCandidate(bpmTaskAssignRepository.findByTaskId(task.getId()), cmd.getCurUser());
		}
		if (!permitted) {
			throw new PermissionException(StateEnum.ERROR_BPMN_PERMISSION_TASK.getText());
		}
	}

	/** 办结任务或把执行移到目标节点。 */
	private void complete(BpmTaskPo task, BpmInstPo inst, IbpsTaskFinishCmd cmd, String action) {
		String target = null;
		// Reject and revoke go to the command's destination, or to the previous node when none is
		// given.
		if (ActionType.REJECT.getKey().equals(action) || ActionType.REVOKE.getKey().equals(action)) {
			target = StringUtil.isNotBlank(cmd.getDestination()) ? cmd.getDestination() : previousNode(task);
		} else if (ActionType.REJECT_TO_PREVIOUS.getKey().equals(action)) {
			target = previousNode(task);
		} else if (ActionType.REJECT_TO_START.getKey().equals(action)) {
			// Reject to start uses the first of the start nodes.
			target = bpmDefineReader.findStartNode(task.getProcDefId()).get(0).getNodeId();
		} else {
			// Other actions first use a target stored for this task by an earlier direct-return
			// reject, then the command's destination; if both are blank, the task completes
			// normally.
			target = bpmExecRepository.getByTaskId(task.getId()).getTargetNode();
			if (StringUtil.isBlank(target)) {
				target = cmd.getDestination();
			}
		}
		IBpmNodeDefine node = bpmDefineReader.getNode(task.getProcDefId(), task.getNodeId());
		// A vote is counted only on the normal completion path of a sign-task node.
		if (StringUtil.isBlank(target) && node != null && NodeType.SIGNTASK.equals(node.getType())) {
			// Oppose and abandon each have their own counter; any other action counts as agree.
			String vote = NodeStatus.OPPOSE.getKey().equals(action) ? BpmSignCollection.OPPOSE
					: NodeStatus.ABANDON.getKey().equals(action) ? BpmSignCollection.ABANDON : BpmSignCollection.AGREE;
			Object count = processEngine.getRuntimeService().getVariable(task.getBpmnInstId(), vote + task.getNodeId());
			// The counter variable is the vote prefix plus the node ID. A count of 2 becomes 3,
			// and a missing or non-numeric count gives 1.
			processEngine.getRuntimeService().setVariable(task.getBpmnInstId(), vote + task.getNodeId(), (count instanceof Number ? ((Number) count).intValue() : 0) + 1);
		}
		if (StringUtil.isBlank(target)) {
			bpmRuntime.completeTask(task, action, cmd.getApprovalOpinion(), bpmRuntime.engineVariables(cmd), cmd);
		} else {
			// On the jump path the approval is recorded here, because the task is not completed
			// through completeTask.
			bpmRuntime.recordApproval(task, action, cmd.getApprovalOpinion(), cmd);
			Map<String, Object> variables = bpmRuntime.engineVariables(cmd);
			// Command variables are written to the instance before the jump; an empty map skips
			// the engine call.
			if (!variables.isEmpty()) {
				processEngine.getRuntimeService().setVariables(task.getBpmnInstId(), variables);
			}
			processEngine.getManagementService().executeCommand(new BpmJumpCmd(task.getId(), target, action));
			// Syncing first makes the tasks created at the target node visible to the repository
			// query below.
			bpmRuntime.syncTasks(inst);
			// startsWith matches every action key that begins with the reject key.
			if (BACK_HAND_DIRECT.equals(cmd.getBackHandMode()) && action.startsWith(ActionType.REJECT.getKey())) {
				for (BpmTaskPo next : bpmTaskRepository.findByInstId(inst.getId())) {
					// Each new task at the target node gets a record whose target is the rejecting
					// node. Example: with direct mode, rejecting from C back to A stores target C
					// on A's task, so completing that task jumps straight back to C.
					if (next.getNodeId().equals(target)) {
						BpmExecPo exec = new BpmExecPo();
						exec.setProcInstId(inst.getId());
						exec.setTaskId(next.getId());
						exec.setNodeId(target);
						exec.setTargetNode(task.getNodeId());
						bpmExecRepository.create(exec);
					}
				}
			}
		}
		// Every completion or jump, but none of the early-return actions, leaves a handled record
		// with the current user and the action as status.
		BpmTaskHandledPo handled = new BpmTaskHandledPo();
		handled.setTaskId(task.getId());
		handled.setProcInstId(task.getProcInstId());
		handled.setProcDefId(task.getProcDefId());
		handled.setProcDefName(task.getProcDefName());
		handled.setSubject(task.getSubject());
		handled.setNodeId(task.getNodeId());
		handled.setNodeName(task.getName());
		handled.setExecutorId(cmd.getCurUser());
		handled.setExecutorName(cmd.getCurUserName());
		handled.setStatus(action);
		bpmTaskHandledRepository.create(handled);
	}

	/** 当前任务之前最近办结另一节点任务的审批记录；只记动作不办结任务的记录（上传附件、通知更新附件、触发流程）除外。 */
	private BpmApprovePo previousApproval(BpmTaskPo task) {
		List<BpmApprovePo> approvals = bpmApproveRepository.findByInstId(task.getProcInstId());
		// Walks the records from the end of the list.
		for (int i = approvals.size() - 1; i >= 0; i--) {
			BpmApprovePo approve = approvals.get(i);
			// Skips pending, log-only and same-node records. Example: with [A agree, B agree, C
			// pending] and the task at C, it returns B's record.
			if (!NodeStatus.PENDING.getKey().equals(approve.getStatus()) && !LOG_ONLY_STATUS.contains(approve.getStatus())
					&& !task.getNodeId().equals(approve.getTaskKey())) {
				return approve;
			}
		}
		return null;
	}

	private String previousNode(BpmTaskPo task) {
		BpmApprovePo previous = previousApproval(task);
		if (previous == null) {
			// Raises an error when no earlier node can be found to go back to.
			throw new BaseException(StateEnum.ERROR_BPMN_REJECT_NO_NODE_TO_REJECT.getCode(), StateEnum.ERROR_BPMN_REJECT_NO_NODE_TO_REJECT.getText());
		}
		return previous.getTaskKey();
	}

	/** 启动节点上为该动作（自定义动作为其别名）配置的触发流程，办理人为发起人；触发的执行人取 bpm_trigger_users_。 */
	private void trigger(BpmTaskPo task, BpmInstPo inst, IbpsTaskFinishCmd cmd, String action) {
		for (BpmTrigerFlowPo trigger : bpmTrigerFlowRepository.findByDefIdAndNodeId(task.getProcDefId(), task.getNodeId())) {
			// Only triggers whose configured action equals the given one start a flow.
			if (!action.equals(trigger.getAction())) {
				continue;
			}
			IbpsProcInstCmd start = new IbpsProcInstCmd();
			start.setFlowKey(trigger.getTrigerFlowKey());
			start.setBusData(cmd.getBusData());
			start.setDataMode(cmd.getDataMode());
			start.setCurUser(cmd.getCurUser());
			start.setCurAccount(cmd.getCurAccount());
			start.setCurUserName(cmd.getCurUserName());
			start.setSysAlias(inst.getSysAlias());
			// Trigger users taken from the bpm_trigger_users_ transit variable are passed to the
			// new flow as NODE_USERS.
			Object triggerUsers = cmd.getTransitVars("bpm_trigger_users_");
			if (triggerUsers != null) {
				start.addTransitVars(BpmSignCollection.NODE_USERS, triggerUsers);
			}
			// Starts the flow within this transaction.
			bpmProcInstService.startProcInst((ProcInstCmd) start);
			logAction(task, NodeStatus.TRIGGER.getKey(), cmd);
			// startProcInst removes the context command before it returns, so this command is set
			// back for the rest of the action.
			BpmnContextUtil.setActionCmd(cmd);
		}
	}

	/** 记一条不办结任务的动作记录。 */
	private void logAction(BpmTaskPo task, String status, IbpsTaskFinishCmd cmd) {
		// newApproval builds the record from the task; create and complete times are the same,
		// with zero duration, because nothing waited.
		BpmApprovePo approve = bpmRuntime.newApproval(task);
		approve.setStatus(status);
		approve.setOpinion(cmd.getApprovalOpinion());
		approve.setAuditor(cmd.getCurUser());
		approve.setAuditorName(cmd.getCurUserName());
		approve.setCreateTime(new Date());
		approve.setCompleteTime(approve.getCreateTime());
		approve.setDurMs(0L);
		bpmApproveRepository.create(approve);
	}

	private Map<String, Object> messageVars(BpmTaskPo task, IbpsTaskFinishCmd cmd) {
		Map<String, Object> vars = new HashMap<String, Object>();
		vars.put("taskId", task.getId());
		vars.put("subject", task.getSubject());
		vars.put("nodeName", task.getName());
		vars.put("sender", cmd.getCurUserName());
		return vars;
	}

	@Override
	public void finishTaskAsync(IbpsTaskFinishCmd cmd) {
		// Runs later through bpmRuntime.async, calling through self so that finishTask's
		// transaction applies.
		bpmRuntime.async(cmd, () -> self.finishTask(cmd));
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void finishTasks(IbpsTaskFinishCmd cmd) {
		// Each comma-separated ID gets its own copy of the command, with taskIds cleared. The
		// calls join this transaction, so one failure rolls back the whole batch.
		for (String taskId : cmd.getTaskIds().split(",")) {
			IbpsTaskFinishCmd one = BeanUtils.copy(cmd);
			one.setTaskId(taskId);
			one.setTaskIds(null);
			self.finishTask(one);
		}
	}

	@Override
	public void finishTasksAsync(IbpsTaskFinishCmd cmd) {
		bpmRuntime.async(cmd, () -> self.finishTasks(cmd));
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void updateData(String instId, String data) {
		BpmInstPo inst = bpmInstRepository.get(instId);
		if (inst == null) {
			throw new BaseException(StateEnum.ERROR_BPMN_INSTANCE_NO_EXIST.getCode(), StateEnum.ERROR_BPMN_INSTANCE_NO_EXIST.getText(), instId);
		}
		IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();
		cmd.setBusData(data);
		// Saves data under the instance's business key with an otherwise empty command, without
		// lock or permission checks and without touching tasks.
		bpmRuntime.saveBusinessData(cmd, inst.getProcDefId(), inst.getBizKey(), true);
	}
}
