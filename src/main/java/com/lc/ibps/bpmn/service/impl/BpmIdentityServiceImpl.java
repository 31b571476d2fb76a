/*
 * Works out who may act on a process node. createVariableMap gathers an instance's variables and
 * makes sure there is a startUser entry. Variables come from the running engine or, for an ended
 * instance, from process-level history. findByDefIdNodeIdData reads the node's candidate settings
 * and resolves each entry against those variables. It turns users and groups into BpmIdentity
 * objects through the runtime and drops repeats by type and ID, keeping first-seen order.
 */
package com.lc.ibps.bpmn.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.activiti.engine.history.HistoricVariableInstance;
import org.springframework.stereotype.Service;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.model.node.BaseBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.service.BpmIdentityService;
import com.lc.ibps.bpmn.core.engine.BpmRuntime;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.repository.BpmInstRepository;

/**
 * 节点执行人计算：按节点配置（assignee、candidateUsers 为用户，candidateGroups 为参与者），
 * 形如 ${变量} 的取自流程变量，取不到的略过。
 */
@Service
public class BpmIdentityServiceImpl implements BpmIdentityService {
	@Resource
	private IBpmDefineReader bpmDefineReader;
	@Resource
	private BpmInstRepository bpmInstRepository;
	@Resource
	private BpmRuntime bpmRuntime;

	@Override
	public Map<String, Object> createVariableMap(String instId) {
		Map<String, Object> vars = new HashMap<String, Object>();
		// A blank ID skips the lookup, so startUser falls back to the current context user.
		BpmInstPo inst = StringUtil.isBlank(instId) ? null : bpmInstRepository.getRunningOrHistory(instId);
		if (inst != null && bpmRuntime.isRunning(inst)) {
			vars.putAll(bpmRuntime.runtimeService().getVariables(inst.getBpmnInstId()));
		} else if (inst != null && StringUtil.isNotBlank(inst.getBpmnInstId())) {
			// 已结束的实例取历史中的流程变量（不含任务变量）
			for (HistoricVariableInstance var : bpmRuntime.historyService().createHistoricVariableInstanceQuery().processInstanceId(inst.getBpmnInstId()).list()) {
				// Only variables with no task ID are process-scoped, so task-local values are left
				// out.
				if (var.getTaskId() == null) {
					vars.put(var.getVariableName(), var.getValue());
				}
			}
		}
		// putIfAbsent keeps a startUser already stored as a process variable. Otherwise it takes
		// the instance creator, or the current user when no instance was found.
		vars.putIfAbsent("startUser", inst != null ? inst.getCreateBy() : ContextUtil.getCurrentUserId());
		return vars;
	}

	@Override
	public List<BpmIdentity> findByDefIdNodeIdData(Map<String, Object> vars, String startUserId, String defId, String instId, String nodeId,
			boolean runtimePreview, boolean preview) {
		Map<String, BpmIdentity> identities = new LinkedHashMap<String, BpmIdentity>();
		IBpmNodeDefine node = bpmDefineReader.getNode(defId, nodeId);
		// Only BaseBpmNodeDefine nodes carry candidates, so any other node type or a null node
		// gives an empty list.
		Map<String, String> candidates = node instanceof BaseBpmNodeDefine ? ((BaseBpmNodeDefine) node).getCandidates() : null;
		if (candidates == null) {
			return new ArrayList<BpmIdentity>();
		}
		// Copied so that the startUser default added below does not change the caller's map.
		Map<String, Object> context = vars == null ? new HashMap<String, Object>() : new HashMap<String, Object>(vars);
		if (StringUtil.isNotBlank(startUserId)) {
			context.putIfAbsent("startUser", startUserId);
		}
		for (String userId : resolve(candidates.get("assignee"), context)) {
			// Keys join type and ID, so a user named in both assignee and candidateUsers appears
			// once; the assignee entry wins because it is added first.
			identities.putIfAbsent(BpmIdentity.TYPE_EMPLOYEE + ":" + userId, bpmRuntime.user(userId));
		}
		for (String userId : resolve(candidates.get("candidateUsers"), context)) {
			identities.putIfAbsent(BpmIdentity.TYPE_EMPLOYEE + ":" + userId, bpmRuntime.user(userId));
		}
		for (String groupId : resolve(candidates.get("candidateGroups"), context)) {
			BpmIdentity group = bpmRuntime.group(groupId);
			// The group key uses the type the runtime reports, so a group and a user with the same
			// ID stay separate.
			identities.putIfAbsent(group.getType() + ":" + groupId, group);
		}
		return new ArrayList<BpmIdentity>(identities.values());
	}

	/** 逗号分隔的配置项；${变量} 取变量值（文本按逗号拆分，集合逐项）。 */
	private List<String> resolve(String config, Map<String, Object> context) {
		List<String> values = new ArrayList<String>();
		if (StringUtil.isBlank(config)) {
			return values;
		}
		for (String item : config.split(",")) {
			item = item.trim();
			// Example: config "u1, ${approvers}" with approvers = "u2,u3" gives [u1, u2, u3]. A
			// collection value adds each element through String.valueOf, and a missing variable
			// adds nothing.
			if (item.startsWith("${") && item.endsWith("}")) {
				// The name between ${ and } is trimmed, so "${ approvers }" reads the variable
				// approvers.
				Object value = context.get(item.substring(2, item.length() - 1).trim());
				if (value instanceof Collection) {
					for (Object element : (Collection<?>) value) {
						values.add(String.valueOf(element));
					}
				} else if (value != null) {
					for (String part : value.toString().split(",")) {
						if (StringUtil.isNotBlank(part)) {
							values.add(part.trim());
						}
					}
				}
			} else if (StringUtil.isNotBlank(item) && !item.contains("${")) {
				// Plain items that contain an unclosed ${, such as "${x", are dropped instead of
				// being taken as literal IDs.
				values.add(item);
			}
		}
		return values;
	}
}
