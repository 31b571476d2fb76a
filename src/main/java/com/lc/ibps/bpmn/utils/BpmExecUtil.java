/*
 * Lists the user-task and sign-task nodes an instance has handled, in approval-record order, as
 * reject targets.
 */
package com.lc.ibps.bpmn.utils;

import java.util.ArrayList;
import java.util.List;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmApprovePo;
import com.lc.ibps.bpmn.repository.BpmApproveRepository;

/**
 * 流程执行工具。
 */
public class BpmExecUtil {
	/** 实例已办理过的用户任务节点（按审批记录的先后，含当前节点 nodeId 之前办过的），可作驳回目标。 */
	public static List<IBpmNodeDefine> getHistoryListBpmNodeDefine(String defId, String nodeId, String instId) {
		IBpmDefineReader reader = AppUtil.getBean(IBpmDefineReader.class);
		List<IBpmNodeDefine> list = new ArrayList<IBpmNodeDefine>();
		// Pending records are skipped because their tasks are not done. A node handled twice
		// appears twice. The nodeId argument is not consulted.
		for (BpmApprovePo approve : AppUtil.getBean(BpmApproveRepository.class).findByInstId(instId)) {
			if (NodeStatus.PENDING.getKey().equals(approve.getStatus())) {
				continue;
			}
			IBpmNodeDefine node = reader.getNode(defId, approve.getTaskKey());
			// Records whose key no longer finds a node in the definition are dropped, as are nodes
			// of other types.
			if (node != null && (NodeType.USERTASK.equals(node.getType()) || NodeType.SIGNTASK.equals(node.getType()))) {
				list.add(node);
			}
		}
		return list;
	}
}
