/*
 * Supplies Activiti's countersign node with two expressions: the list of user ids that creates one
 * task instance each, and the check that ends the node. users() picks the identities, sets the
 * three vote counters for the node to 0, removes the node's old result and expands the identities
 * to user ids. completed() reads the engine's instance counts and those counters, decides pass,
 * refuse or undecided, and stores any decision in the result variable. Both methods key their
 * variables by the current activity id. A counter that is missing or not a Number counts as 0.
 */
package com.lc.ibps.bpmn.core.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.activiti.engine.delegate.DelegateExecution;
import org.springframework.stereotype.Component;

import com.lc.ibps.bpmn.api.cmd.ActionCmd;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.identity.BpmIdentityExtractService;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.SignNodeDefine;
import com.lc.ibps.bpmn.api.service.BpmIdentityService;

/**
 * 会签人员：会签节点（多实例用户任务）以 activiti:collection="${bpmSign.users(execution)}" 取人员。
 * 本次命令为该节点指定了执行人（中转变量 bpm_node_users_）时取指定的，否则取节点配置的；参与者展开为用户。
 * 完成条件 activiti:completionCondition="${bpmSign.completed(execution)}" 按各票（流程变量 signAgree_、signOppose_、
 * signAbandon_ 加节点ID）与节点的会签规则判断是否已有结果，结果记为流程变量 signResult_节点ID（pass 或 refuse）。
 */
@Component("bpmSign")
public class BpmSignCollection {
	public static final String NODE_USERS = "bpm_node_users_";
	public static final String AGREE = "signAgree_";
	public static final String OPPOSE = "signOppose_";
	public static final String ABANDON = "signAbandon_";
	public static final String RESULT = "signResult_";
	private static final String[] VOTES = { AGREE, OPPOSE, ABANDON };

	@Resource
	private BpmIdentityService bpmIdentityService;
	@Resource
	private BpmIdentityExtractService bpmIdentityExtractService;
	@Resource
	private IBpmDefineReader bpmDefineReader;

	/** 当前命令为该节点指定的执行人（NODE_USERS）；没有指定时为 null。 */
	@SuppressWarnings("unchecked")
	public static List<BpmIdentity> specifiedUsers(String nodeId) {
		ActionCmd cmd = BpmnContextUtil.getActionCmd();
		// The transit variable is cast unchecked to a map from node id to identities. With no
		// command in context, the map and the result are null.
		Map<String, List<BpmIdentity>> nodeUsers = cmd == null ? null : (Map<String, List<BpmIdentity>>) cmd.getTransitVars(NODE_USERS);
		List<BpmIdentity> identities = nodeUsers == null ? null : nodeUsers.get(nodeId);
		// An empty list counts as no choice, so the node falls back to the users set in its
		// configuration.
		return identities == null || identities.isEmpty() ? null : identities;
	}

	public List<String> users(DelegateExecution execution) {
		String nodeId = execution.getCurrentActivityId();
		List<BpmIdentity> identities = specifiedUsers(nodeId);
		if (identities == null) {
			Map<String, Object> vars = execution.getVariables();
			// All process variables go in as data, and the "startUser" variable is passed as the
			// starting user when the configured participants are resolved.
			identities = bpmIdentityService.findByDefIdNodeIdData(vars, (String) vars.get("startUser"), execution.getProcessDefinitionId(), null, nodeId, false, false);
		}
		// The counters are reset each time the collection is evaluated. A node that is entered
		// again therefore counts its votes from zero.
		for (String vote : VOTES) {
			execution.setVariable(vote + nodeId, 0);
		}
		// Removing the old result means a result left from an earlier round cannot stand for the
		// new round.
		execution.removeVariable(RESULT + nodeId);
		List<String> ids = new ArrayList<String>();
		// Each extracted user map gives its "id" entry. Ids are added in order, and duplicates are
		// not removed.
		for (Map<String, String> user : bpmIdentityExtractService.extractUser(identities)) {
			ids.add(user.get("id"));
		}
		return ids;
	}

	/**
	 * 会签是否已有结果：直接处理（中转变量 signDirect 为 1）时这一票即定结果；规则 all 时全部投完，无反对票为通过；
	 * 规则为数字 n 时同意票达到 n% 为通过，反对票超过 (100-n)% 为不通过，全部投完仍未通过为不通过。
	 */
	public boolean completed(DelegateExecution execution) {
		String nodeId = execution.getCurrentActivityId();
		// nrOfInstances and nrOfCompletedInstances are the multi-instance variables that Activiti
		// maintains.
		int total = count(execution, "nrOfInstances");
		int done = count(execution, "nrOfCompletedInstances");
		int agree = count(execution, AGREE + nodeId);
		int oppose = count(execution, OPPOSE + nodeId);
		ActionCmd cmd = BpmnContextUtil.getActionCmd();
		String result = null;
		// When signDirect is "1", the current action alone decides: "oppose" gives refuse, and any
		// other action gives pass, whatever the counts are.
		if (cmd != null && "1".equals(cmd.getTransitVars("signDirect"))) {
			result = "oppose".equals(cmd.getActionName()) ? "refuse" : "pass";
		} else {
			IBpmNodeDefine node = bpmDefineReader.getNode(execution.getProcessDefinitionId(), nodeId);
			// A node definition that is not a SignNodeDefine is treated as rule "all".
			String rule = node instanceof SignNodeDefine ? ((SignNodeDefine) node).getSignRule() : "all";
			if ("all".equals(rule)) {
				// For example, with total 3 and done 2 the result is null. With done 3 and no
				// oppose votes it is pass, and with one oppose vote it is refuse.
				result = done < total ? null : oppose == 0 ? "pass" : "refuse";
			} else {
				// A rule other than "all" must be integer text, or parseInt throws
				// NumberFormatException.
				int percent = Integer.parseInt(rule.trim());
				// Integer products avoid rounding. For example, with percent 60 and total 5, three
				// agree votes give 300 >= 300, which is pass. Three oppose votes give 300 > 200,
				// which is refuse. Two oppose votes give 200 > 200, which is false, so the node
				// waits until done reaches 5. Abandon votes count only through done.
				result = agree * 100 >= percent * total ? "pass" : oppose * 100 > (100 - percent) * total || done >= total ? "refuse" : null;
			}
		}
		// An undecided check leaves the result variable absent.
		if (result != null) {
			execution.setVariable(RESULT + nodeId, result);
		}
		return result != null;
	}

	private static int count(DelegateExecution execution, String name) {
		Object value = execution.getVariable(name);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}
}
