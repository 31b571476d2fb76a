/*
 * Walks a process definition's graph to predict which nodes a flow will pass and who would handle
 * each one. simulate does a breadth-first walk from the start event and picks outgoing edges with
 * nextNodes. nextNodes evaluates edge conditions through evaluate, against instance variables
 * merged with the submitted data. next lists the nodes right after a given node without evaluating
 * any conditions, passing through gateways. Both methods turn each reported node into a result
 * carrying its executors from the identity services.
 */
package com.lc.ibps.bpmn.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.activiti.engine.impl.juel.ExpressionFactoryImpl;
import org.activiti.engine.impl.juel.SimpleContext;
import org.activiti.engine.impl.juel.SimpleResolver;
import org.springframework.stereotype.Service;

import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.identity.BpmIdentityExtractService;
import com.lc.ibps.bpmn.api.model.node.BaseBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.service.BpmIdentityService;
import com.lc.ibps.bpmn.vo.FlowPathSimulationResultVo;

/**
 * 流程路径：按流程变量与业务数据计算连线条件（JUEL 表达式，取不到的变量视为不满足），
 * 排他网关走第一条满足的连线（都不满足时走默认连线），包含网关走全部满足的，并行网关走全部。
 */
@Service
public class BpmFlowPathServiceImpl {
	@Resource
	private IBpmDefineReader bpmDefineReader;
	@Resource
	private BpmIdentityService bpmIdentityService;
	@Resource
	private BpmIdentityExtractService bpmIdentityExtractService;

	/** 从开始事件起经过的节点（开始事件与网关除外）及各节点的执行人。 */
	public List<FlowPathSimulationResultVo> simulate(String defId, String instId, String data) {
		Map<String, Object> vars = variables(instId, data);
		List<FlowPathSimulationResultVo> list = new ArrayList<FlowPathSimulationResultVo>();
		// The visited set stops loops in the graph and makes a node that is reached along several
		// paths appear only once.
		Set<IBpmNodeDefine> visited = new LinkedHashSet<IBpmNodeDefine>();
		List<IBpmNodeDefine> queue = new ArrayList<IBpmNodeDefine>();
		queue.add(bpmDefineReader.getStartEvent(defId));
		while (!queue.isEmpty()) {
			IBpmNodeDefine node = queue.remove(0);
			// A null start event or a null target is skipped.
			if (node == null || !visited.add(node)) {
				continue;
			}
			// Start events and gateways are still expanded; they are only left out of the result.
			if (!NodeType.START.equals(node.getType()) && !node.getType().isGateway()) {
				list.add(result(defId, instId, node, vars));
			}
			queue.addAll(nextNodes(node, vars));
		}
		return list;
	}

	/** 节点之后的任务节点（没有数据可判断连线，网关后的节点都列出，供用户选择）及其执行人。 */
	public List<FlowPathSimulationResultVo> next(IBpmNodeDefine node, String defId, String userId) {
		Map<String, Object> vars = variables(null, null);
		// The caller's user stands in as the starter only if the variable map has no startUser.
		vars.putIfAbsent("startUser", userId);
		List<FlowPathSimulationResultVo> list = new ArrayList<FlowPathSimulationResultVo>();
		List<IBpmNodeDefine> queue = new ArrayList<IBpmNodeDefine>(node.getOutgoingNodeList());
		Set<IBpmNodeDefine> visited = new LinkedHashSet<IBpmNodeDefine>();
		while (!queue.isEmpty()) {
			IBpmNodeDefine next = queue.remove(0);
			if (!visited.add(next)) {
				continue;
			}
			// Gateways are passed through to their targets. Any other node is reported and not
			// followed further.
			if (next.getType().isGateway()) {
				queue.addAll(next.getOutgoingNodeList());
			} else {
				list.add(result(defId, null, next, vars));
			}
		}
		return list;
	}

	private Map<String, Object> variables(String instId, String data) {
		Map<String, Object> vars = new HashMap<String, Object>(bpmIdentityService.createVariableMap(instId));
		Map<String, Object> dataMap = StringUtil.isBlank(data) ? null : JacksonUtil.toMap(data);
		if (dataMap != null) {
			// Submitted data entries override instance variables that have the same key.
			vars.putAll(dataMap);
		}
		return vars;
	}

	private FlowPathSimulationResultVo result(String defId, String instId, IBpmNodeDefine node, Map<String, Object> vars) {
		FlowPathSimulationResultVo vo = new FlowPathSimulationResultVo();
		vo.setNodeId(node.getNodeId());
		vo.setNodeName(node.getName());
		vo.setNodeType(node.getType().getKey());
		// Executors are resolved using the startUser variable, cast to String.
		vo.setUsers(bpmIdentityExtractService.extractUser(bpmIdentityService.findByDefIdNodeIdData(vars, (String) vars.get("startUser"), defId, instId, node.getNodeId(), true, true)));
		return vo;
	}

	/** 按连线条件选出的下一批节点。 */
	public List<IBpmNodeDefine> nextNodes(IBpmNodeDefine node, Map<String, Object> vars) {
		List<IBpmNodeDefine> outgoing = node.getOutgoingNodeList();
		Map<String, String> conditions = node instanceof BaseBpmNodeDefine ? ((BaseBpmNodeDefine) node).getConditions() : null;
		// Conditions are keyed by target node ID. When there are none, or at a parallel gateway,
		// every outgoing node is taken.
		if (NodeType.PARALLELGATEWAY.equals(node.getType()) || conditions == null || conditions.isEmpty()) {
			return outgoing;
		}
		String defaultTarget = ((BaseBpmNodeDefine) node).getDefaultFlowTarget();
		List<IBpmNodeDefine> list = new ArrayList<IBpmNodeDefine>();
		IBpmNodeDefine defaultNode = null;
		for (IBpmNodeDefine target : outgoing) {
			String condition = conditions.get(target.getNodeId());
			// The default target is never evaluated and is used only when no other target
			// qualifies.
			if (target.getNodeId().equals(defaultTarget)) {
				defaultNode = target;
			} else if (condition == null || evaluate(condition, vars)) {
				list.add(target);
				if (NodeType.EXCLUSIVEGATEWAY.equals(node.getType())) {
					return list;
				}
			}
		}
		if (list.isEmpty() && defaultNode != null) {
			list.add(defaultNode);
		}
		return list;
	}

	/** 计算条件表达式；出错（如变量不存在）时为不满足。 */
	public static boolean evaluate(String expression, Map<String, Object> vars) {
		// A new factory and context are built on each call. Only keys that are valid identifiers
		// become variables, so other keys cannot be referenced. Only a result equal to Boolean
		// TRUE satisfies the condition.
		try {
			ExpressionFactoryImpl factory = new ExpressionFactoryImpl();
			SimpleContext context = new SimpleContext(new SimpleResolver());
			for (Map.Entry<String, Object> entry : vars.entrySet()) {
				if (entry.getKey().matches("[A-Za-z_][A-Za-z0-9_]*")) {
					context.setVariable(entry.getKey(), factory.createValueExpression(entry.getValue(), Object.class));
				}
			}
			return Boolean.TRUE.equals(factory.createValueExpression(context, expression, Boolean.class).getValue(context));
		} catch (RuntimeException e) {
			return false;
		}
	}
}
