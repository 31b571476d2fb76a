package com.lc.ibps.bpmn.api.service;

import java.util.List;
import java.util.Map;

import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;

/**
 * 审批记录服务。
 */
public interface BpmApprovalService {
	/** 实例的审批历史，不含启动时跳过第一个节点的记录。 */
	List<IBpmTaskApproval> findApprovalHisIgnoreFirstSkip(String instId, String userId);

	/** 同上，供外部调用。 */
	List<IBpmTaskApproval> findApprovalHisIgnoreFirstSkipFm(String instId, String userId);

	/** 补全办理人与候选人的名称；withQualified 为是时补全候选人。 */
	List<IBpmTaskApproval> setAuditorInfo(List<IBpmTaskApproval> list, boolean withQualified);

	/** 一次会签（批次）的各票。 */
	List<IBpmTaskApproval> findSignApprovalHis(String batch);

	/** 外部子流程节点调起的各子实例的审批历史。 */
	List<List<IBpmTaskApproval>> findCallSubApprovalHis(String instId, String nodeId);

	/** 节点审批情况：实例的各节点的审批记录。 */
	Map<String, Object> getNodeApprovalMap(String instId, String nodeId);

	/** 为节点审批情况补全审批人名称，返回可修改的 Map。 */
	Map<String, Object> setApprovalerName(Map<String, Object> approvalMap);
}
