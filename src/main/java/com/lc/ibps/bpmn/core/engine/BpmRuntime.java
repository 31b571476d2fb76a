/*
 * Keeps this service's task, approval and instance tables in step with the Activiti engine.
 * Callers run an engine operation and then call syncTasks. syncTasks compares the engine's open
 * tasks with the BPM_TASK rows, creates or removes mirrors along with their candidates and pending
 * approvals, and registers instances started by call activities. Once the engine no longer has the
 * instance, syncTasks ends it and resyncs its parent. completeTask follows this order: record the
 * approval result, complete the engine task, then sync. The remaining members handle deployment,
 * engine variables, identities, attachments, business data and asynchronous execution.
 */
package com.lc.ibps.bpmn.core.engine;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Resource;

import org.activiti.engine.HistoryService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.repository.Deployment;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.runtime.Execution;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.IdentityLink;
import org.activiti.engine.task.Task;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;

import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.persistence.vo.DataObjectVo;
import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.cmd.ActionCmd;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.model.identity.DefaultBpmIdentity;
import com.lc.ibps.bpmn.api.model.node.CallActivityNodeDefine;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.ProcBoDefine;
import com.lc.ibps.bpmn.cmd.BaseActionCmd;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmApprovePo;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstAttachmentPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstHisPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskAssignPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmApproveRepository;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;
import com.lc.ibps.bpmn.repository.BpmDefineXmlRepository;
import com.lc.ibps.bpmn.repository.BpmInstAttachmentRepository;
import com.lc.ibps.bpmn.repository.BpmInstHisRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskAssignRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.BpmCmdVariableUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.form.api.IBoDefService;
import com.lc.ibps.form.api.IBoInstanceService;
import com.lc.ibps.org.api.IPartyEntityService;
import com.lc.ibps.org.api.IPartyUserService;
import com.lc.ibps.org.party.persistence.entity.PartyEntityPo;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

import cn.hutool.core.date.DateUtil;

/**
 * 流程运行时：驱动 Activiti 并维护本服务的镜像数据。每次引擎操作之后同步任务：Activiti 的每个运行中任务
 * 对应一行 BPM_TASK（ID 相同）、其候选人（BPM_TASK_ASSIGN）与一条待审批记录（BPM_APPROVE，状态 pending）；
 * 办结的任务把待审批记录改为办理结果；实例结束时从 BPM_INST 移入 BPM_INST_HIS。
 */
@Service
public class BpmRuntime {
	private static final Logger logger = LoggerFactory.getLogger(BpmRuntime.class);
	/**
	 * A shared, unbounded cached pool. Its threads are reused, which is why async clears every
	 * thread-local in finally.
	 */
	private static final ExecutorService ASYNC = Executors.newCachedThreadPool();

	@Resource
	private ProcessEngine processEngine;
	@Resource
	private BpmDefineRepository bpmDefineRepository;
	@Resource
	private BpmDefineXmlRepository bpmDefineXmlRepository;
	@Resource
	private BpmInstRepository bpmInstRepository;
	@Resource
	private BpmInstAttachmentRepository bpmInstAttachmentRepository;
	@Resource
	private BpmInstHisRepository bpmInstHisRepository;
	@Resource
	private BpmTaskRepository bpmTaskRepository;
	@Resource
	private BpmTaskAssignRepository bpmTaskAssignRepository;
	@Resource
	private BpmApproveRepository bpmApproveRepository;
	@Resource
	private IBpmDefineReader bpmDefineReader;
	@Resource
	private IPartyUserService partyUserService;
	@Resource
	private IPartyEntityService partyEntityService;
	@Resource
	private IBoDefService boDefService;
	@Resource
	private IBoInstanceService boInstanceService;

	public RuntimeService runtimeService() {
		return processEngine.getRuntimeService();
	}

	public TaskService taskService() {
		return processEngine.getTaskService();
	}

	public HistoryService historyService() {
		return processEngine.getHistoryService();
	}

	/** 确保定义已部署，返回 Activiti 的定义ID。 */
	public String deploy(BpmDefinePo define) {
		// An existing deployment is reused only while the stored Activiti definition id still
		// resolves in the engine. Otherwise the XML is deployed again and the new ids are saved on
		// the define row.
		if (StringUtil.isNotBlank(define.getBpmnDefId())
				&& processEngine.getRepositoryService().createProcessDefinitionQuery().processDefinitionId(define.getBpmnDefId()).count() > 0) {
			return define.getBpmnDefId();
		}
		String xml = bpmDefineXmlRepository.get(define.getId()).getDefXml();
		// The .bpmn20.xml suffix on the resource name is what makes Activiti parse the resource as
		// BPMN during deployment.
		Deployment deployment = processEngine.getRepositoryService().createDeployment().name(define.getName())
				.addString(define.getDefKey() + ".bpmn20.xml", xml).deploy();
		ProcessDefinition definition = processEngine.getRepositoryService().createProcessDefinitionQuery().deploymentId(deployment.getId()).singleResult();
		define.setBpmnDefId(definition.getId());
		define.setBpmnDeployId(deployment.getId());
		bpmDefineRepository.update(define);
		// 外部子流程节点调用的流程也须已部署
		for (IBpmNodeDefine node : bpmDefineReader.findNodeWithSubProcess(define.getId())) {
			if (node instanceof CallActivityNodeDefine) {
				BpmDefinePo called = bpmDefineRepository.getCallActByDefKey(((CallActivityNodeDefine) node).getFlowKey(), define.getId(), node.getNodeId(), null, false);
				if (called != null) {
					deploy(called);
				}
			}
		}
		return definition.getId();
	}

	/** 交给引擎的流程变量：命令中的变量（以 _ 结尾的内部变量除外），业务数据的简单字段覆盖之。 */
	public Map<String, Object> engineVariables(ActionCmd cmd) {
		Map<String, Object> vars = new HashMap<String, Object>();
		for (Map.Entry<String, Object> entry : cmd.getVariables().entrySet()) {
			// Keys ending in "_" and null values are left out, so {"a":1,"flag_":true} becomes
			// {"a":1}.
			if (!entry.getKey().endsWith("_") && entry.getValue() != null) {
				vars.put(entry.getKey(), entry.getValue());
			}
		}
		// busData is parsed only when its trimmed form starts with "{". A JSON array or other text
		// adds nothing.
		Map<String, Object> data = StringUtil.isBlank(cmd.getBusData()) || !cmd.getBusData().trim().startsWith("{") ? null : JacksonUtil.toMap(cmd.getBusData());
		if (data != null) {
			for (Map.Entry<String, Object> entry : data.entrySet()) {
				Object value = entry.getValue();
				// Only scalar fields are copied, and they override command variables of the same
				// name. A variable amount=5 with busData {"amount":10,"items":[]} gives amount=10
				// and no items.
				if (value instanceof String || value instanceof Number || value instanceof Boolean) {
					vars.put(entry.getKey(), value);
				}
			}
		}
		return vars;
	}

	/** 同步实例的任务镜像与外部子流程的子实例；引擎中的实例已结束时结束本实例，并同步其父实例。 */
	public void syncTasks(BpmInstPo inst) {
		// Engine task ids double as mirror row ids, so the two sets can be compared directly. Rows
		// whose id is not open in the engine are removed, and open tasks without a row are
		// created.
		List<Task> active = taskService().createTaskQuery().processInstanceId(inst.getBpmnInstId()).list();
		Set<String> activeIds = new HashSet<String>();
		for (Task task : active) {
			activeIds.add(task.getId());
		}
		Set<String> existing = new HashSet<String>();
		for (BpmTaskPo po : bpmTaskRepository.findByInstId(inst.getId())) {
			existing.add(po.getId());
			if (!activeIds.contains(po.getId())) {
				removeTask(po.getId());
			}
		}
		for (Task task : active) {
			if (!existing.contains(task.getId())) {
				createTask(inst, task);
			}
		}
		// Instances started by call activities that have no BPM_INST row yet get one. They are
		// then synced recursively, which mirrors their tasks too.
		for (ProcessInstance sub : runtimeService().createProcessInstanceQuery().superProcessInstanceId(inst.getBpmnInstId()).list()) {
			if (bpmInstRepository.getByBpmnInstId(sub.getId()) == null) {
				syncTasks(createSubInst(inst, sub));
			}
		}
		// The engine instance query runs only when no tasks are open. After the instance ends, the
		// parent is synced so that it mirrors whatever follows the finished sub-process.
		if (active.isEmpty() && !isRunning(inst)) {
			endInstance(inst, ProcInstStatus.STATUS_END.getKey());
			BpmInstPo parent = bpmInstRepository.get(inst.getParentInstId());
			if (parent != null) {
				syncTasks(parent);
			}
		}
	}

	/** 外部子流程节点调起的子实例：按被调用的流程定义建实例，父实例为 parent，发起人与业务主键同父实例。 */
	private BpmInstPo createSubInst(BpmInstPo parent, ProcessInstance sub) {
		// The define is found by the Activiti definition id that deploy saved on it.
		BpmDefinePo define = bpmDefineRepository.getByBpmnDefId(sub.getProcessDefinitionId());
		BpmInstPo inst = new BpmInstPo();
		inst.setId(UniqueIdUtil.getId());
		inst.setParentInstId(parent.getId());
		// The starter name in the subject comes from the parent instance's creator.
		applyDefine(inst, define, userName(parent.getCreateBy()));
		inst.setBizKey(parent.getBizKey());
		inst.setStatus(ProcInstStatus.STATUS_RUNNING.getKey());
		inst.setBpmnDefId(sub.getProcessDefinitionId());
		inst.setBpmnInstId(sub.getId());
		inst.setSysAlias(define.getSysAlias());
		inst.setDataMode(parent.getDataMode());
		inst.setTenantId(parent.getTenantId());
		inst.setCreateBy(parent.getCreateBy());
		bpmInstRepository.create(inst);
		return inst;
	}

	/** 实例的流程定义信息与主题（流程名称-发起人-时间）。 */
	public void applyDefine(BpmInstPo inst, BpmDefinePo define, String starterName) {
		inst.setProcDefId(define.getId());
		inst.setProcDefKey(define.getDefKey());
		inst.setProcDefName(define.getName());
		// The subject joins name, starter and the current time (yyyy-MM-dd HH:mm) with "-", so the
		// time reflects when applyDefine runs.
		inst.setSubject(StringUtil.build(define.getName(), "-", starterName, "-", DateUtil.format(new Date(), "yyyy-MM-dd HH:mm")));
	}

	/** 引擎中是否还有该实例。 */
	public boolean isRunning(BpmInstPo inst) {
		// A blank engine id counts as not running, without querying the engine.
		return StringUtil.isNotBlank(inst.getBpmnInstId()) && runtimeService().createProcessInstanceQuery().processInstanceId(inst.getBpmnInstId()).count() > 0;
	}

	/** 删除引擎中仍在运行的实例。 */
	public void deleteEngineInstance(BpmInstPo inst, String reason) {
		if (isRunning(inst)) {
			runtimeService().deleteProcessInstance(inst.getBpmnInstId(), reason);
		}
	}

	/** 删除任务镜像：任务行、候选人与未办理的待审批记录。 */
	public void removeTask(String taskId) {
		// Approval records that already hold a result are kept.
		bpmTaskAssignRepository.deleteByTaskId(taskId);
		bpmTaskRepository.deleteByIds(taskId);
		BpmApprovePo pending = bpmApproveRepository.getByTaskId(taskId, NodeStatus.PENDING.getKey());
		if (pending != null) {
			bpmApproveRepository.deleteByIds(pending.getId());
		}
	}

	private void createTask(BpmInstPo inst, Task task) {
		BpmTaskPo po = new BpmTaskPo();
		po.setId(task.getId());
		po.setTaskId(task.getId());
		po.setName(task.getName());
		po.setSubject(inst.getSubject());
		po.setProcInstId(inst.getId());
		po.setBpmnInstId(inst.getBpmnInstId());
		po.setNodeId(task.getTaskDefinitionKey());
		po.setProcDefId(inst.getProcDefId());
		po.setProcDefKey(inst.getProcDefKey());
		po.setProcDefName(inst.getProcDefName());
		po.setBpmnDefId(task.getProcessDefinitionId());
		po.setExecId(task.getExecutionId());
		po.setPriority(task.getPriority());
		po.setStatus(NodeStatus.PENDING.getKey());
		// New mirrors inherit suspension from the instance status.
		po.setSuspendState(ProcInstStatus.STATUS_SUSPEND.getKey().equals(inst.getStatus()) ? BpmTaskPo.SUSPEND : BpmTaskPo.ACTIVE);
		po.setCreateTime(task.getCreateTime());
		bpmTaskRepository.create(po);

		// Candidates are chosen in order of precedence. The engine assignee alone comes first.
		// Failing that, a non-null list from BpmSignCollection.specifiedUsers for the node is
		// used. Otherwise the task's identity links are read.
		List<BpmIdentity> candidates = BpmSignCollection.specifiedUsers(po.getNodeId());
		if (StringUtil.isNotBlank(task.getAssignee())) {
			candidates = new ArrayList<BpmIdentity>();
			candidates.add(user(task.getAssignee()));
		} else if (candidates == null) {
			candidates = new ArrayList<BpmIdentity>();
			for (IdentityLink link : taskService().getIdentityLinksForTask(task.getId())) {
				if (StringUtil.isNotBlank(link.getUserId())) {
					candidates.add(user(link.getUserId()));
				} else if (StringUtil.isNotBlank(link.getGroupId())) {
					candidates.add(group(link.getGroupId()));
				}
			}
		}
		saveCandidates(po, candidates, BpmTaskAssignPo.ASSIGN_TYPE_NORMAL);

		BpmApprovePo approve = newApproval(po);
		approve.setStatus(NodeStatus.PENDING.getKey());
		// The resolved candidates are stored as JSON on the pending approval, separately from the
		// BPM_TASK_ASSIGN rows.
		approve.setQualfiedExecutor(JacksonUtil.toJsonString(candidates));
		approve.setCreateTime(task.getCreateTime());
		IBpmNodeDefine node = bpmDefineReader.getNode(inst.getProcDefId(), task.getTaskDefinitionKey());
		// For sign nodes the batch is the execution's parent id, so instances sharing a parent
		// execution get the same batch value.
		if (node != null && NodeType.SIGNTASK.equals(node.getType())) {
			Execution execution = runtimeService().createExecutionQuery().executionId(task.getExecutionId()).singleResult();
			approve.setBatch(execution.getParentId());
		}
		bpmApproveRepository.create(approve);
	}

	/** 为任务保存候选人。 */
	public void saveCandidates(BpmTaskPo task, List<BpmIdentity> candidates, String assignType) {
		Set<String> seen = new HashSet<String>();
		for (BpmIdentity identity : candidates) {
			// Duplicates by type and id are skipped, so u1 listed twice as a user yields one row.
			if (!seen.add(identity.getType() + ":" + identity.getId())) {
				continue;
			}
			BpmTaskAssignPo assign = new BpmTaskAssignPo();
			assign.setTaskId(task.getId());
			assign.setProcInstId(task.getProcInstId());
			assign.setType(identity.getType());
			assign.setExecutor(identity.getId());
			assign.setExecutorName(identity.getName());
			assign.setAssignType(assignType);
			bpmTaskAssignRepository.create(assign);
		}
	}

	/**
	 * 办结任务：待审批记录改为办理结果（办理人、意见、时间），引擎完成任务后同步镜像。
	 */
	public void completeTask(BpmTaskPo task, String status, String opinion, Map<String, Object> variables, ActionCmd cmd) {
		// The approval result is written first, so by the time syncTasks removes the finished
		// task's mirror, the record is no longer pending and removeTask leaves it in place. Tasks
		// created by the completion get their mirrors in that same sync.
		recordApproval(task, status, opinion, cmd);
		taskService().complete(task.getId(), variables);
		syncTasks(bpmInstRepository.get(task.getProcInstId()));
	}

	/** 把任务的待审批记录改为办理结果（含表单意见的控件名）；没有待审批记录时新建一条。 */
	public BpmApprovePo recordApproval(BpmTaskPo task, String status, String opinion, ActionCmd cmd) {
		BpmApprovePo approve = bpmApproveRepository.getByTaskId(task.getId(), NodeStatus.PENDING.getKey());
		boolean exists = approve != null;
		if (!exists) {
			approve = newApproval(task);
			// A new record uses the task's create time, or the current time when the task has
			// none.
			approve.setCreateTime(task.getCreateTime() == null ? new Date() : task.getCreateTime());
		}
		Date now = new Date();
		approve.setStatus(status);
		approve.setOpinion(opinion);
		// A null cmd leaves the auditor fields null.
		approve.setAuditor(cmd == null ? null : cmd.getCurUser());
		approve.setAuditorName(cmd == null ? null : cmd.getCurUserName());
		if (cmd instanceof IbpsTaskFinishCmd) {
			approve.setOpinionIdentity(((IbpsTaskFinishCmd) cmd).getOpinionIdentity());
		}
		approve.setCompleteTime(now);
		// Duration in milliseconds from creation to now: a record created at 10:00:00 and
		// completed at 10:00:05 gives 5000.
		approve.setDurMs(now.getTime() - approve.getCreateTime().getTime());
		if (exists) {
			bpmApproveRepository.update(approve);
		} else {
			bpmApproveRepository.create(approve);
		}
		return approve;
	}

	/** 命令中的附件（JSON 数组，各项为实例附件的字段）存为实例的未封存附件。 */
	public void saveAttachments(BpmInstPo inst, BaseActionCmd cmd) {
		if (StringUtil.isBlank(cmd.getAttachments())) {
			return;
		}
		for (BpmInstAttachmentPo attachment : JacksonUtil.getDTOList(cmd.getAttachments(), BpmInstAttachmentPo.class)) {
			// Any incoming id is cleared before create. Each attachment is stored unsealed ("N")
			// under the current user.
			attachment.setId(null);
			attachment.setInstId(inst.getId());
			attachment.setSeal("N");
			attachment.setCreateBy(cmd.getCurUser());
			bpmInstAttachmentRepository.create(attachment);
		}
	}

	/** 任务的新审批记录（流程、实例与节点信息）。 */
	public BpmApprovePo newApproval(BpmTaskPo task) {
		BpmApprovePo approve = new BpmApprovePo();
		approve.setProcDefId(task.getProcDefId());
		approve.setProcDefKey(task.getProcDefKey());
		approve.setProcDefName(task.getProcDefName());
		approve.setProcInstId(task.getProcInstId());
		approve.setBpmnInstId(task.getBpmnInstId());
		approve.setTaskId(task.getId());
		approve.setTaskKey(task.getNodeId());
		approve.setTaskName(task.getName());
		return approve;
	}

	/** 结束实例：先结束其子实例，删除剩余任务镜像，实例移入历史表。 */
	public void endInstance(BpmInstPo inst, String status) {
		// The recursion also reaches grandchildren, so a whole tree of call-activity instances
		// ends with the same status.
		for (BpmInstPo sub : bpmInstRepository.findByParentInstId(inst.getId())) {
			endInstance(sub, status);
		}
		for (BpmTaskPo po : bpmTaskRepository.findByInstId(inst.getId())) {
			removeTask(po.getId());
		}
		BpmInstHisPo his = new BpmInstHisPo();
		// Spring copies properties with matching names; status and end time are then set on the
		// copy.
		org.springframework.beans.BeanUtils.copyProperties(inst, his);
		his.setStatus(status);
		his.setEndTime(new Date());
		bpmInstRepository.deleteByIds(inst.getId());
		// The history row is updated when it already exists, so ending an instance twice keeps a
		// single row.
		if (bpmInstHisRepository.get(inst.getId()) == null) {
			bpmInstHisRepository.create(his);
		} else {
			bpmInstHisRepository.update(his);
		}
		// The caller's object reflects the new status even though its row is gone from BPM_INST.
		inst.setStatus(status);
	}

	/**
	 * Falls back to the raw id when the party service returns no data.
	 */
	public String userName(String userId) {
		PartyUserPo user = partyUserService.get(userId).getData();
		return user == null ? userId : user.getFullname();
	}

	/** 用户执行人。 */
	public BpmIdentity user(String userId) {
		return new DefaultBpmIdentity(userId, userName(userId), BpmIdentity.TYPE_EMPLOYEE);
	}

	/** 参与者执行人；不是已知参与者时按用户处理。 */
	public BpmIdentity group(String entityId) {
		PartyEntityPo entity = partyEntityService.get(entityId).getData();
		// The identity type is taken from the entity's party type.
		return entity == null ? user(entityId) : new DefaultBpmIdentity(entityId, entity.getName(), entity.getPartyType());
	}

	/**
	 * 异步执行：在线程池中带上命令的请求属性、MDC 与操作人执行，出错只记日志。
	 */
	public void async(ActionCmd cmd, Runnable work) {
		// Thread-local context is copied from cmd onto the pool thread and cleared in finally, so
		// the next job on that thread starts clean. Exceptions are logged and not rethrown.
		ASYNC.submit(() -> {
			try {
				if (cmd.getMDC() != null) {
					MDC.setContextMap(cmd.getMDC());
				}
				if (cmd.getServletRequestAttributes() != null) {
					RequestContextHolder.setRequestAttributes(cmd.getServletRequestAttributes());
				}
				if (StringUtil.isNotBlank(cmd.getCurUser())) {
					ContextUtil.setCurrentUser(partyUserService.get(cmd.getCurUser()).getData());
				}
				work.run();
			} catch (Exception e) {
				logger.error("异步执行流程命令失败", e);
			} finally {
				ContextUtil.cleanAll();
				BpmnContextUtil.removeActionCmd();
				RequestContextHolder.resetRequestAttributes();
				MDC.clear();
			}
		});
	}

	/**
	 * 由引擎保存业务数据时（命令未设为不保存、流程绑定了业务对象且保存方式不是 none、表单数据不由外部页面保存），
	 * 把表单数据存为业务对象的数据，主键即业务主键：启动时新建（已有则覆盖），办理时合并到已有数据上。
	 */
	public void saveBusinessData(ActionCmd cmd, String defId, String bizKey, boolean merge) {
		ProcBoDefine boDefine = bpmDefineReader.<BpmProcExtendDefine>getBpmProcDefine(defId).getBpmProcExtendDefine().getBoDefine();
		// Data is also skipped when busData is blank; external-page saving corresponds to a data
		// mode of "pair" or "pk".
		if (!BpmCmdVariableUtil.isSaveBusinessData(cmd) || boDefine == null || "none".equals(boDefine.getSaveType())
				|| StringUtil.isBlank(cmd.getBusData()) || "pair".equals(cmd.getDataMode()) || "pk".equals(cmd.getDataMode())) {
			return;
		}
		APIResult<BoDefPo> boDef = boDefService.getByCode(boDefine.getKey());
		if (!boDef.isSuccess()) {
			throw new NotRequiredI18nException(boDef.getState(), boDef.getCause());
		}
		Map<String, Object> data = JacksonUtil.toMap(cmd.getBusData());
		// The business object's primary-key field is forced to bizKey, replacing any value in the
		// form data.
		data.put(boDef.getData().getPk(), bizKey);
		APIResult<?> result;
		// Merge updates the object whose id is bizKey. Otherwise a new object is created for the
		// bound key and version.
		if (merge) {
			DataObjectModel model = new DataObjectModel();
			model.setId(bizKey);
			model.setBoDef(boDef.getData());
			model.setNewData(JacksonUtil.toJsonString(data));
			result = boInstanceService.mergeDataObject(model);
		} else {
			result = boInstanceService.createDataObject(new DataObjectVo(boDefine.getKey(), boDefine.getVersion(), JacksonUtil.toJsonString(data)));
		}
		// Service failures become NotRequiredI18nException, carrying the returned state and cause.
		if (!result.isSuccess()) {
			throw new NotRequiredI18nException(result.getState(), result.getCause());
		}
	}
}
