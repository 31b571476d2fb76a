/*
 * Builds approval histories for process instances. Records are read from the approval repository,
 * and SKIP records on the definition's start nodes are filtered out. setAuditorInfo then fills in
 * auditor names and the names of qualified executors from the organization services. For
 * call-activity nodes there is one filtered, named history per child instance, and node-level
 * views filter the same history by task key.
 */
package com.lc.ibps.bpmn.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.CallActivityNodeDefine;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;
import com.lc.ibps.bpmn.api.model.vo.QualifiedExecutor;
import com.lc.ibps.bpmn.api.service.BpmApprovalService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.persistence.entity.BpmApprovePo;
import com.lc.ibps.bpmn.repository.BpmApproveRepository;
import com.lc.ibps.org.api.IPartyEntityService;
import com.lc.ibps.org.api.IPartyUserService;
import com.lc.ibps.org.party.persistence.entity.PartyEntityPo;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

/**
 * 审批记录服务：实例的审批历史（待审批的记录也在其中，表示谁可以办理）、会签各票、外部子流程的审批历史，
 * 以及从组织服务补全办理人与可办理人员的名称。
 */
@Service
public class BpmApprovalServiceImpl implements BpmApprovalService {
	@Resource
	private BpmApproveRepository bpmApproveRepository;
	@Resource
	private IBpmDefineReader bpmDefineReader;
	@Resource
	private BpmProcInstService bpmProcInstService;
	@Resource
	private IPartyUserService partyUserService;
	@Resource
	private IPartyEntityService partyEntityService;

	/** 按时间顺序的审批记录，去掉启动时跳过第一个节点留下的 skip 记录。 */
	@Override
	public List<IBpmTaskApproval> findApprovalHisIgnoreFirstSkip(String instId, String userId) {
		return ignoreFirstSkip(bpmApproveRepository.findByInstId(instId));
	}

	@Override
	public List<IBpmTaskApproval> findApprovalHisIgnoreFirstSkipFm(String instId, String userId) {
		return findApprovalHisIgnoreFirstSkip(instId, userId);
	}

	/**
	 * Non-SKIP records are always kept, and the input order is preserved. The start-node set is
	 * loaded once, from the definition of the first SKIP record, and reused for later SKIP records
	 * in the same list. A SKIP record on any other node is kept.
	 */
	private List<IBpmTaskApproval> ignoreFirstSkip(List<BpmApprovePo> approvals) {
		List<IBpmTaskApproval> list = new ArrayList<IBpmTaskApproval>();
		Set<String> firstNodes = null;
		for (BpmApprovePo approval : approvals) {
			if (NodeStatus.SKIP.getKey().equals(approval.getStatus())) {
				if (firstNodes == null) {
					firstNodes = new HashSet<String>();
					for (IBpmNodeDefine node : bpmDefineReader.findStartNode(approval.getProcDefId())) {
						firstNodes.add(node.getNodeId());
					}
				}
				if (firstNodes.contains(approval.getTaskKey())) {
					continue;
				}
			}
			list.add(approval);
		}
		return list;
	}

	@Override
	public List<IBpmTaskApproval> setAuditorInfo(List<IBpmTaskApproval> list, boolean withQualified) {
		if (list == null) {
			return null;
		}
		// The name cache lives for one call, so each type and ID pair is looked up at most once,
		// even across many records.
		Map<String, String> names = new HashMap<String, String>();
		for (IBpmTaskApproval approval : list) {
			// Only BpmApprovePo records receive auditor names, and a null lookup leaves the
			// existing name untouched.
			if (approval instanceof BpmApprovePo && StringUtil.isNotBlank(approval.getAuditor())) {
				String name = name(names, BpmIdentity.TYPE_EMPLOYEE, approval.getAuditor());
				if (name != null) {
					((BpmApprovePo) approval).setAuditorName(name);
				}
			}
			// Qualified executors are named only when withQualified is set, and each executor is
			// resolved by its own type.
			if (withQualified && approval.getQualifiedExecutor() != null) {
				for (QualifiedExecutor executor : approval.getQualifiedExecutor()) {
					String name = name(names, executor.getType(), executor.getId());
					if (name != null) {
						executor.setName(name);
					}
				}
			}
		}
		return list;
	}

	/** 用户或参与者的名称；找不到时为 null。 */
	private String name(Map<String, String> names, String type, String id) {
		// The cache key joins type and ID, for example type:u1, so the same ID under two types is
		// looked up separately. Misses are cached as null as well, because the check uses
		// containsKey rather than the value.
		String key = type + ":" + id;
		if (!names.containsKey(key)) {
			String name = null;
			// A blank type is treated as a user.
			if (BpmIdentity.TYPE_EMPLOYEE.equals(type) || StringUtil.isBlank(type)) {
				PartyUserPo user = partyUserService.get(id).getData();
				name = user == null ? null : user.getFullname();
			} else {
				PartyEntityPo entity = partyEntityService.get(id).getData();
				name = entity == null ? null : entity.getName();
			}
			names.put(key, name);
		}
		return names.get(key);
	}

	@Override
	public List<IBpmTaskApproval> findSignApprovalHis(String batch) {
		return new ArrayList<IBpmTaskApproval>(bpmApproveRepository.findByBatch(batch));
	}

	/** 节点为外部子流程时，按其调起的流程 key 找各子实例，每个子实例一组审批历史。 */
	@Override
	public List<List<IBpmTaskApproval>> findCallSubApprovalHis(String instId, String nodeId) {
		List<List<IBpmTaskApproval>> result = new ArrayList<List<IBpmTaskApproval>>();
		IBpmProcInst inst = bpmProcInstService.getProcInst(instId);
		IBpmNodeDefine node = inst == null ? null : bpmDefineReader.getNode(inst.getProcDefId(), nodeId);
		// An unknown instance gives a null node, which fails the instanceof test, so the result is
		// empty.
		if (!(node instanceof CallActivityNodeDefine)) {
			return result;
		}
		// Groups the child-instance records by instance ID. LinkedHashMap keeps the order in which
		// each instance first appears in the repository result.
		Map<String, List<BpmApprovePo>> byInst = new LinkedHashMap<String, List<BpmApprovePo>>();
		for (BpmApprovePo approval : bpmApproveRepository.findByParentInstId(instId, ((CallActivityNodeDefine) node).getFlowKey())) {
			byInst.computeIfAbsent(approval.getProcInstId(), k -> new ArrayList<BpmApprovePo>()).add(approval);
		}
		for (List<BpmApprovePo> approvals : byInst.values()) {
			// Each group is filtered on its own, so each child instance's skip filter uses that
			// instance's own definition.
			result.add(setAuditorInfo(ignoreFirstSkip(approvals), true));
		}
		return result;
	}

	/** data：实例的审批记录（给定节点时只取该节点的），不含启动时跳过第一个节点的记录。 */
	@Override
	public Map<String, Object> getNodeApprovalMap(String instId, String nodeId) {
		List<IBpmTaskApproval> list = new ArrayList<IBpmTaskApproval>();
		for (IBpmTaskApproval approval : findApprovalHisIgnoreFirstSkip(instId, null)) {
			// A blank nodeId keeps every record.
			if (StringUtil.isBlank(nodeId) || nodeId.equals(approval.getTaskKey())) {
				list.add(approval);
			}
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("data", list);
		return map;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> setApprovalerName(Map<String, Object> approvalMap) {
		// The copy is shallow, so the list under data is the caller's own list and is named in
		// place.
		Map<String, Object> map = new HashMap<String, Object>(approvalMap);
		setAuditorInfo((List<IBpmTaskApproval>) map.get("data"), true);
		return map;
	}
}
