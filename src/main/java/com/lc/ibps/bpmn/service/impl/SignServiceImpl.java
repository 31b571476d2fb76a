/*
 * Handles sign-node privileges and adding signers. getPrivilege matches the user and their groups
 * against the node's privilege lists. hasAddSignPrivilege uses it to check for add-sign or all
 * privileges. addSignTask checks the task, the node type and the privilege in that order. It then
 * runs the engine add-sign command, resyncs the instance's tasks, and messages each added user
 * when message types are given.
 */
package com.lc.ibps.bpmn.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.activiti.engine.ProcessEngine;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.core.entity.ResultMessage;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.fw.utils.FwMessageUtil;
import com.lc.ibps.bpmn.api.constant.PrivilegeMode;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.SignNodeDefine;
import com.lc.ibps.bpmn.api.service.SignService;
import com.lc.ibps.bpmn.core.engine.BpmAddSignCmd;
import com.lc.ibps.bpmn.core.engine.BpmRuntime;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.PartyUtil;

/**
 * 会签服务：会签特权按节点的 signPrivilege 设置（用户或其所属参与者在列即有该特权）；
 * 加签要求加签特权（或全部特权、超级管理员），新的会签人得到任务；选了消息类型时新的会签人收到消息。
 */
@Service
public class SignServiceImpl implements SignService {
	@Resource
	private BpmRuntime bpmRuntime;
	@Resource
	private ProcessEngine processEngine;
	@Resource
	private BpmTaskRepository bpmTaskRepository;
	@Resource
	private BpmInstRepository bpmInstRepository;
	@Resource
	private IBpmDefineReader bpmDefineReader;

	@Override
	public List<PrivilegeMode> getPrivilege(String userId, List<String> groupIds, SignNodeDefine signNode, Map<String, Object> variables, DataObjectModel dataObject) {
		// variables and dataObject are not consulted. The result follows the order of
		// PrivilegeMode.values().
		List<PrivilegeMode> modes = new ArrayList<PrivilegeMode>();
		for (PrivilegeMode mode : PrivilegeMode.values()) {
			List<String> owners = signNode.getPrivileges().get(mode.getKey());
			// groupIds must not be null because it is streamed. A mode is granted when its owner
			// list contains the user id or any group id; for example, owners [g1] with groups [g1,
			// g2] grants the mode. A mode with no list is never granted.
			if (owners != null && (owners.contains(userId) || groupIds.stream().anyMatch(owners::contains))) {
				modes.add(mode);
			}
		}
		return modes;
	}

	@Override
	public boolean hasAddSignPrivilege(String userId, SignNodeDefine signNode) {
		List<PrivilegeMode> privileges = getPrivilege(userId, PartyUtil.groupIdsOfUser(userId), signNode, null, null);
		// The all privilege also grants add-sign.
		return privileges.contains(PrivilegeMode.ADD_SIGN) || privileges.contains(PrivilegeMode.ALL);
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public ResultMessage addSignTask(String userId, boolean isSuper, String taskId, String[] addUserIds, String[] messageTypes, String addReason) {
		BpmTaskPo task = bpmTaskRepository.get(taskId);
		if (task == null) {
			// These checks return a FAIL message instead of throwing. Nothing has been written at
			// these points.
			return new ResultMessage(ResultMessage.FAIL, I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.notExist"));
		}
		IBpmNodeDefine node = bpmDefineReader.getNode(task.getProcDefId(), task.getNodeId());
		if (!(node instanceof SignNodeDefine)) {
			return new ResultMessage(ResultMessage.FAIL, I18nUtil.getMessage("com.lc.ibps.bpmn.service.impl.SignServiceImpl.notSign"));
		}
		// A super user skips the privilege check but still needs an existing task on a sign node.
		if (!isSuper && !hasAddSignPrivilege(userId, (SignNodeDefine) node)) {
			return new ResultMessage(ResultMessage.FAIL, I18nUtil.getMessage("com.lc.ibps.bpmn.service.impl.SignServiceImpl.noPermission"));
		}
		// The engine command changes the tasks first, and syncTasks then brings the instance's
		// task records up to date. Reversing the two would sync before the new signers exist.
		processEngine.getManagementService().executeCommand(new BpmAddSignCmd(taskId, addUserIds));
		bpmRuntime.syncTasks(bpmInstRepository.get(task.getProcInstId()));
		// Empty entries are ignored. For example, {"", ""} joins to ",", which is empty after
		// removing commas, so no message is sent.
		String types = String.join(",", messageTypes).trim();
		if (types.replace(",", "").isEmpty()) {
			return new ResultMessage(ResultMessage.SUCCESS, I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.doAddSignTask.success"));
		}
		Map<String, Object> vars = new HashMap<String, Object>();
		vars.put("taskId", taskId);
		vars.put("subject", task.getSubject());
		vars.put("reason", addReason);
		vars.put("messageTypes", types);
		// Each added user gets one bpm-addSign message with the same variables.
		for (String addUserId : addUserIds) {
			FwMessageUtil.sendMessageByTemplate("bpm-addSign", FwMessageUtil.buildSendMessageVariables(addUserId, bpmRuntime.userName(addUserId)), vars);
		}
		return new ResultMessage(ResultMessage.SUCCESS, I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.doAddSignTask.success"));
	}
}
