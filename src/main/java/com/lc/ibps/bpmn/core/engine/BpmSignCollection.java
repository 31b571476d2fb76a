package com.lc.ibps.bpmn.core.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.activiti.engine.delegate.DelegateExecution;
import org.springframework.stereotype.Component;

import com.lc.ibps.bpmn.api.cmd.ActionCmd;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.api.identity.BpmIdentityExtractService;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.service.BpmIdentityService;

/**
 * 会签人员：会签节点（多实例用户任务）以 activiti:collection="${bpmSign.users(execution)}" 取人员。
 * 本次命令为该节点指定了执行人（中转变量 bpm_node_users_）时取指定的，否则取节点配置的；参与者展开为用户。
 */
@Component("bpmSign")
public class BpmSignCollection {
	public static final String NODE_USERS = "bpm_node_users_";

	@Resource
	private BpmIdentityService bpmIdentityService;
	@Resource
	private BpmIdentityExtractService bpmIdentityExtractService;

	@SuppressWarnings("unchecked")
	public List<String> users(DelegateExecution execution) {
		String nodeId = execution.getCurrentActivityId();
		ActionCmd cmd = BpmnContextUtil.getActionCmd();
		Map<String, List<BpmIdentity>> nodeUsers = cmd == null ? null : (Map<String, List<BpmIdentity>>) cmd.getTransitVars(NODE_USERS);
		List<BpmIdentity> identities = nodeUsers == null ? null : nodeUsers.get(nodeId);
		if (identities == null || identities.isEmpty()) {
			Map<String, Object> vars = execution.getVariables();
			identities = bpmIdentityService.findByDefIdNodeIdData(vars, (String) vars.get("startUser"), execution.getProcessDefinitionId(), null, nodeId, false, false);
		}
		List<String> ids = new ArrayList<String>();
		for (Map<String, String> user : bpmIdentityExtractService.extractUser(identities)) {
			ids.add(user.get("id"));
		}
		return ids;
	}
}
