package com.lc.ibps.bpmn.provider;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.executor.MultiTaskExecutor;
import com.lc.ibps.base.framework.persistence.entity.ContextModelVo;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmTaskMgrService;
import com.lc.ibps.bpmn.api.IBpmTaskService;
import com.lc.ibps.bpmn.api.constant.JumpType;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.constant.TaskActionType;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.identity.BpmIdentityExtractService;
import com.lc.ibps.bpmn.api.model.define.NodeAttributes;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.CallActivityNodeDefine;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.SubProcNodeDefine;
import com.lc.ibps.bpmn.api.service.BpmIdentityService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.persistence.entity.BpmCommonStatmentPo;
import com.lc.ibps.bpmn.persistence.entity.BpmDefineJumpRangePo;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmDefineJumpRangeRepository;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.service.BpmCommonStatmentService;
import com.lc.ibps.bpmn.utils.BpmPermissionUtil;
import com.lc.ibps.bpmn.utils.BpmUtil;
import com.lc.ibps.bpmn.utils.MultiTaskExcutorUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestParam;

@Api(tags ={"流程任务"}, value = "流程任务控制类")
@Service
public class BpmTaskProvider extends GenericProvider implements IBpmTaskService, IBpmTaskMgrService {

	
	
	private static Logger logger = LoggerFactory.getLogger(BpmTaskProvider.class);

	@Value("${com.lc.ibps.bpm.select-or-free-path.user.calc.enabled:true}")
	private boolean pathUserCalcEnabled;

	@Resource
	@Lazy
	private BpmTaskRepository bpmTaskRepository;


	@Resource
	@Lazy
	private BpmDefineRepository bpmDefineRepository;


	@Resource
	@Lazy
	private BpmDefineJumpRangeRepository bpmDefineJumpRangeRepository;


	@Resource
	@Lazy
	private BpmProcInstService bpmInstService;

	@Resource
	@Lazy
	private IBpmDefineReader bpmDefineReader;

	@Resource
	@Lazy
	private BpmIdentityExtractService bpmIdentityExtractService;

	@Resource
	@Lazy
	private BpmIdentityService bpmIdentityService;

	@Resource
	@Lazy
	private BpmCommonStatmentService bpmCommonStatmentService;
	
	@Value("${bpm.jump-range.open:false}")
	private boolean jumpRangeEnabled;

	
	// Dialog data for a batch of tasks. Unlike toAgree, no task is loaded or checked, and the
	// default statement is looked up by the given actionName.
	@Override
	@ApiOperation(value = "任务办理", notes = "任务办理(同意)(批量)")
	public APIResult<Map<String, Object>> toAgreeDialog(@ApiParam(name = "taskIds", value = "任务taskId", required = true) @RequestParam(name = "taskIds", required = true) String taskId,
			@ApiParam(name = "actionName", value = "actionName", required = true) @RequestParam(name = "actionName", required = true) String actionName) {

		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			Map<String, Object> toAgreeDialogMap = Maps.newHashMap();
			toAgreeDialogMap.put("taskId", taskId);
			toAgreeDialogMap.put("actionName", actionName);
			BpmCommonStatmentPo defaultCommonStatment = bpmCommonStatmentService.getDefault(actionName, ContextUtil.getCurrentUserId());
			toAgreeDialogMap.put("defaultCommonStatment", defaultCommonStatment);

			result.setData(toAgreeDialogMap);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);

		}
		return result;
	}

	// Builds the data for the approve dialog of one task. A missing task and any exception both
	// come back as an ERROR_BPMN_TASK result instead of being thrown.
	@Override
	@ApiOperation(value = "任务办理", notes = "任务办理(同意、反对、弃权)")
	public APIResult<Map<String, Object>> toAgree(@ApiParam(name = "taskIds", value = "任务taskId", required = true) @RequestParam(name = "taskIds", required = true) String taskId,
			@ApiParam(name = "actionName", value = "actionName", required = true) @RequestParam(name = "actionName", required = true) String actionName) {

		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {

			BpmTaskPo task = bpmTaskRepository.get(taskId);
			// An unknown task id returns the error state with a not-exist cause, before any
			// permission check or definition lookup.
			if (BeanUtils.isEmpty(task)) {
				result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
				result.setMessage(I18nUtil.getMessage(StringUtil.build("state.", StateEnum.ERROR_BPMN_TASK.getCode())));
				result.setCause(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.notExist"));
				return result;
			}

			// 流程实例是否暂停或归档
			BpmPermissionUtil.validatePermission(taskId, actionName, ContextUtil.getCurrentUserId());

			String defId = task.getProcDefId();
			String nodeId = task.getNodeId();

			Map<String, Object> toAgreeMap = Maps.newHashMap();
			toAgreeMap.put("taskId", taskId);
			toAgreeMap.put("actionName", actionName);

			IBpmNodeDefine taskNodeDef = bpmDefineReader.getNode(defId, nodeId);
			// 会签节点不是弃权，判断时候可以修改意见
			if (!"abandon".equals(actionName) && taskNodeDef.getType().equals(NodeType.SIGNTASK)) {
				IBpmProcInst bpmProcessInstance = bpmInstService.getProcInst(task.getProcInstId());
				notAbandon(task, bpmProcessInstance, toAgreeMap, taskNodeDef);
			}

			// Without local node attributes the dialog falls back to jumpType "common" with path
			// and opinion shown.
			NodeAttributes nodeAttributes = (NodeAttributes) taskNodeDef.getLocalProperties();
			String jumpType = (nodeAttributes != null) ? nodeAttributes.getJumpType() : "common";
			boolean hidePath = (nodeAttributes != null) ? nodeAttributes.isHidePath() : false;
			boolean hideOpinion = (nodeAttributes != null) ? nodeAttributes.isHideOpinion() : false;

			// 设置默认填写常用意见
			BpmCommonStatmentPo defaultCommonStatment = bpmCommonStatmentService.getDefault(TaskActionType.AGREE.getKey(), ContextUtil.getCurrentUserId());

			toAgreeMap.put("defaultCommonStatment", defaultCommonStatment);
			toAgreeMap.put("jumpType", jumpType);
			toAgreeMap.put("hidePath", hidePath);
			toAgreeMap.put("hideOpinion", hideOpinion);

			result.setData(toAgreeMap);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);

		}
		return result;
	}

	// Fills toAgreeMap with the candidate target nodes for select jump, free jump and normal
	// paths, plus each node's users. Up to three user calculations run in parallel, one per key.
	// Any failure is rethrown as one NotRequiredI18nException.
	private void handlePath(final BpmTaskPo task, String defId, Map<String, Object> toAgreeMap, IBpmNodeDefine taskNodeDef, String jumpType, Boolean isAllNode) {
		// 自由跳转和选择跳转
		// SELECT=选择跳转，FREE=自由跳转
		// 获取当前节点的出口节点
		List<IBpmNodeDefine> outcomeNodes = taskNodeDef.getOutgoingNodeList();
		// 处理分支路径，将网关分支找到具体的节点
		final List<IBpmNodeDefine> handlerSelectOutcomeNodes = handlerSelectOutgoingNodes(outcomeNodes);

		MultiTaskExecutor executor = null;

		// Pool of three, one thread for each task that can be added below.
		ExecutorService executorService = MultiTaskExcutorUtil.getDefaultExcutorService(3);
		String name = "bpm.node.user.transfer";
		executor = new MultiTaskExecutor(name, executorService);

		// Captured on the calling thread. Each task restores it because pool threads do not carry
		// the caller's context, and clears it in finally so reused threads do not leak it.
		final ContextModelVo contextVo = ContextUtil.getContextVo();
		final Map<String, Object> contextLocalMap = BpmnContextUtil.getContextLocal();
		
		// 选择路劲
		if (jumpType.contains(JumpType.SELECT.getKey())) {
			final List<IBpmNodeDefine> outgoingNodes;
			// 出展流程是否开启了跳转节点设置
			if(jumpRangeEnabled) {
				outgoingNodes = handlerOutgoingNodes(outcomeNodes);
			}else {
				outgoingNodes = handlerSelectOutcomeNodes;
			}
			
			toAgreeMap.put("outgoingNodes", outgoingNodes);

			// Failures are returned, not thrown, so the executor can collect every error.
			// NotRequiredI18nException passes through as is. Others become a BaseException with
			// the state and message taken from the cause.
			executor.addTask("outgoingNodesUsersMap", new Callable<Exception>() {
				@Override
				public Exception call() throws Exception {
					try {
						ContextUtil.setContextVo(contextVo);
						BpmnContextUtil.setContextLocal(contextLocalMap);
						// 计算人员
						calcUsers(task, toAgreeMap, outgoingNodes, "outgoingNodesUsersMap");

					} catch (NotRequiredI18nException e1) {
						return e1;
					} catch (Exception e) {
						// 解析出错误信息和message
						Pair<Integer, String> pair = ExceptionUtil.analysisCauseWithState(e);
						return new BaseException(pair.getFirst(), pair.getSecond());
					} finally {
						ContextUtil.cleanAll();
						TenantContext.clear();
					}
					return null;
				}
			});
		}

		// 自由跳转
		if (jumpType.contains(JumpType.FREE.getKey())) {

			List<IBpmNodeDefine> allNodeDef0 = null;
			if(this.jumpRangeEnabled) {
				allNodeDef0 = bpmDefineReader.findNodeWithSubProcess(defId);
			}else {
				allNodeDef0 = bpmDefineReader.findNode(defId);
			}

			// Targets are filtered by clear and removeAll from here on.
			final List<IBpmNodeDefine> allNodeDef = (List<IBpmNodeDefine>) BeanUtils.copy(allNodeDef0);

			List<IBpmNodeDefine> removeList = new ArrayList<IBpmNodeDefine>();

			
			// 支持局部跳转节点设置
			// 获取当前节点的当前版本的跳转节点信息
			if(jumpRangeEnabled) {
				// A null or false isAllNode restricts targets to the node's configured jump range.
				// True keeps every node.
				if (BeanUtils.isEmpty(isAllNode) || !isAllNode) {
					BpmDefineJumpRangePo bpmDefineJumpRange = bpmDefineJumpRangeRepository.getByDefIdNodeId(defId, task.getNodeId());
					if (BeanUtils.isNotEmpty(bpmDefineJumpRange)) {
						String jumpRange = bpmDefineJumpRange.getJumpRange();
						for (IBpmNodeDefine bpmNodeDef : allNodeDef) {
							// Matched by substring against the stored range text, not by exact id.
							if (!jumpRange.contains(bpmNodeDef.getNodeId())) {
								removeList.add(bpmNodeDef);
							}
						}
					}else {
						// With no range record for this node, free jump offers no targets.
						allNodeDef.clear();
						removeList.clear();
					}
				}
			}
			else {
				// 判断当前节点是否是子流程业务，如果是，返回当前子流程节点集合
				String nodeId = task.getNodeId();
				IBpmNodeDefine node = bpmDefineReader.getNode(defId, nodeId);
				// Inside an embedded subprocess, targets are limited to that subprocess's nodes,
				// minus the current node itself.
				if (BeanUtils.isNotEmpty(node.getParentBpmNodeDefine())) {
					if (node.getParentBpmNodeDefine().getType().equals(NodeType.SUBPROCESS)) {

						List<IBpmNodeDefine> nodeList = ((SubProcNodeDefine) node.getParentBpmNodeDefine()).getBpmChildProcDefine().getBpmNodeDefineList();

						for (IBpmNodeDefine bpmNodeDef : nodeList) {
							if (nodeId.equals(bpmNodeDef.getNodeId())) {
								removeList.add(bpmNodeDef);
							}
						}
						allNodeDef.clear();
						allNodeDef.addAll(nodeList);
					}
				}
			}

			
			// Start nodes are never offered as free-jump targets.
			for (IBpmNodeDefine bpmNodeDef : allNodeDef) {
				if (NodeType.START.equals(bpmNodeDef.getType())) {
					removeList.add(bpmNodeDef);
				}
			}

			allNodeDef.removeAll(removeList);

			toAgreeMap.put("allNodeDef", allNodeDef);

			executor.addTask("allNodeDefUsersMap", new Callable<Exception>() {
				@Override
				public Exception call() throws Exception {
					try {
						ContextUtil.setContextVo(contextVo);
						BpmnContextUtil.setContextLocal(contextLocalMap);
						calcUsers(task, toAgreeMap, allNodeDef, "allNodeDefUsersMap");

					} catch (NotRequiredI18nException e1) {
						return e1;
					} catch (Exception e) {
						// 解析出错误信息和message
						Pair<Integer, String> pair = ExceptionUtil.analysisCauseWithState(e);
						return new BaseException(pair.getFirst(), pair.getSecond());
					} finally {
						ContextUtil.cleanAll();
						TenantContext.clear();
					}
					return null;
				}
			});
		}

		final List<IBpmNodeDefine> pathOutgoingNodes = Lists.newArrayList(handlerSelectOutcomeNodes);
		List<IBpmNodeDefine> removeList = new ArrayList<IBpmNodeDefine>();
		// End nodes are left out of the path list.
		for (IBpmNodeDefine bpmNodeDef : pathOutgoingNodes) {
			if (NodeType.END.equals(bpmNodeDef.getType())) {
				removeList.add(bpmNodeDef);
			}
		}
		pathOutgoingNodes.removeAll(removeList);
		toAgreeMap.put("pathOutgoingNodes", pathOutgoingNodes);

		executor.addTask("pathOutgoingNodesUsersMap", new Callable<Exception>() {
			@Override
			public Exception call() throws Exception {
				try {
					ContextUtil.setContextVo(contextVo);
					BpmnContextUtil.setContextLocal(contextLocalMap);
					calcUsers(task, toAgreeMap, pathOutgoingNodes, "pathOutgoingNodesUsersMap");
				} catch (NotRequiredI18nException e1) {
					return e1;
				} catch (Exception e) {
					// 解析出错误信息和message
					Pair<Integer, String> pair = ExceptionUtil.analysisCauseWithState(e);
					return new BaseException(pair.getFirst(), pair.getSecond());
				} finally {
					ContextUtil.cleanAll();
					TenantContext.clear();
				}
				return null;
			}
		});

		executor.start();
		executor.waitForTasks();

		StringJoiner errorJoiner = new StringJoiner(",");
		Map<String, Exception> results = executor.getResults();
		if (logger.isDebugEnabled()) {
			logger.debug("{} : executor results => {}, result.key is taskId", name, results);
		}
		results.forEach((k, v) -> {
			if (null != v) {
				logger.error("{}", v.getMessage(), v);
				errorJoiner.add(v.getMessage());
			}
		});
		// Messages from all failed tasks are joined with commas into a single error, so partial
		// results are never returned.
		if (errorJoiner.length() > 0) {
			int state = StateEnum.ERROR_BPMN.getCode();
			throw new NotRequiredI18nException(state, errorJoiner.toString());
		}

		// Runs only after every user calculation has finished. An entry is null if its branch did
		// not run.
		List<IBpmNodeDefine> allNodeDefList = (List<IBpmNodeDefine>)toAgreeMap.get("allNodeDef");
		BpmUtil.reserveNodeDefines(allNodeDefList);

		List<IBpmNodeDefine> outgoingNodeList = (List<IBpmNodeDefine>)toAgreeMap.get("outgoingNodes");
		BpmUtil.reserveNodeDefines(outgoingNodeList);

		List<IBpmNodeDefine> pathOutgoingNodeList = (List<IBpmNodeDefine>)toAgreeMap.get("pathOutgoingNodes");
		BpmUtil.reserveNodeDefines(pathOutgoingNodeList);
	}

	/**
	 * 计算候选人员
	 */
	private void calcUsers(BpmTaskPo task, Map<String, Object> toAgreeMap, List<IBpmNodeDefine> nodeList, String key) {
		if (BeanUtils.isNotEmpty(nodeList)) {
			// Concurrent map because each node's task writes its entry from its own thread.
			Map<String, List<Map<String, String>>> userListMap = new ConcurrentHashMap<>();
			calcUsers(task, nodeList, userListMap);
			toAgreeMap.put(key, JacksonUtil.toJsonString(userListMap));
			toAgreeMap.put(StringUtil.build(key, "Object"), userListMap);
		}
	}

	/**
	 * 计算候选人员
	 */
	private void calcUsers(BpmTaskPo task, List<IBpmNodeDefine> nodeList, Map<String, List<Map<String, String>>> userListMap) {

		MultiTaskExecutor executor = null;
		// Pool size equals the node count. The caller's non-empty check keeps it at least one.
		ExecutorService executorService = MultiTaskExcutorUtil.getDefaultExcutorService(nodeList.size());
		String name = "bpm.node.user.transfer";
		executor = new MultiTaskExecutor(name, executorService);

		final ContextModelVo contextVo = ContextUtil.getContextVo();
		final Map<String, Object> contextLocalMap = BpmnContextUtil.getContextLocal();
		// Variables of the running instance. The starter is read from its "startUser" entry.
		final Map<String, Object> variables = bpmIdentityService.createVariableMap(task.getProcInstId());
		final String startId = (String) variables.get("startUser");

		for (IBpmNodeDefine nodeDef : nodeList) {
			final IBpmNodeDefine inputNodeDef = nodeDef;
			executor.addTask(inputNodeDef.getNodeId(), new Callable<Exception>() {
				@Override
				public Exception call() throws Exception {
					List<BpmIdentity> userList = new ArrayList<>();
					List<Map<String, String>> userMapList = Collections.emptyList();
					try {
						ContextUtil.setContextVo(contextVo);
						BpmnContextUtil.setContextLocal(contextLocalMap);

						// When user calculation is off, every node still gets an entry, with an
						// empty list.
						if (pathUserCalcEnabled) {
							// 如果是子流程节点，要找子流程的第一个节点，作为计算节点。
							if (inputNodeDef.getType().equals(NodeType.SUBPROCESS)) {
								List<IBpmNodeDefine> startNodes = bpmDefineReader.findSubProcessStartNode(task.getProcDefId(), inputNodeDef.getNodeId());
								IBpmNodeDefine firstNode = startNodes.get(0);
								userList = bpmIdentityService.findByDefIdNodeIdData(variables, startId, task.getProcDefId(), task.getProcInstId(), firstNode.getNodeId(), true, true);

							} else if (inputNodeDef.getType().equals(NodeType.CALLACTIVITY)) {
								// A call activity resolves its sub-definition by flow key. The
								// users come from that definition's start node with no instance
								// id, since no sub-instance exists yet. If no definition is found,
								// the list stays empty.
								BpmDefinePo subDef = bpmDefineRepository.getCallActByDefKey(((CallActivityNodeDefine) inputNodeDef).getFlowKey(), task.getProcDefId(), task.getNodeId(), null, false);
								if (BeanUtils.isNotEmpty(subDef)) {
									List<IBpmNodeDefine> startNodes = bpmDefineReader.findStartNode(subDef.getDefId());
									IBpmNodeDefine firstNode = startNodes.get(0);
									userList = bpmIdentityService.findByDefIdNodeIdData(variables, startId, subDef.getDefId(), null, firstNode.getNodeId(), true, true);
								}
							} else {
								userList = bpmIdentityService.findByDefIdNodeIdData(variables, startId, task.getProcDefId(), task.getProcInstId(), inputNodeDef.getNodeId(), true, true);
							}

							userMapList = bpmIdentityExtractService.extractUser(userList);
						}
						userListMap.put(inputNodeDef.getNodeId(), userMapList);

					} catch (NotRequiredI18nException e1) {
						return e1;
					} catch (Exception e) {
						// 解析出错误信息和message
						Pair<Integer, String> pair = ExceptionUtil.analysisCauseWithState(e);
						return new BaseException(pair.getFirst(), pair.getSecond());
					} finally {
						ContextUtil.cleanAll();
						TenantContext.clear();
					}
					return null;
				}
			});
		}

		executor.start();
		executor.waitForTasks();

		StringJoiner errorJoiner = new StringJoiner(",");
		Map<String, Exception> results = executor.getResults();
		if (logger.isDebugEnabled()) {
			logger.debug("{} : executor results => {}, result.key is taskId", name, results);
		}
		results.forEach((k, v) -> {
			if (null != v) {
				logger.error("{}", v.getMessage(), v);
				errorJoiner.add(v.getMessage());
			}
		});
		// Any failed node aborts the whole calculation. The messages are joined with commas under
		// the ERROR_BPMN state.
		if (errorJoiner.length() > 0) {
			int state = StateEnum.ERROR_BPMN.getCode();
			throw new NotRequiredI18nException(state, errorJoiner.toString());
		}
	}

}
