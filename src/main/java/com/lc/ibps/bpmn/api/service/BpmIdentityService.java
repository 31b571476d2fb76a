package com.lc.ibps.bpmn.api.service;

import java.util.List;
import java.util.Map;

import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;

/**
 * 节点执行人计算。
 */
public interface BpmIdentityService {
	/** 计算执行人所用的变量：实例的流程变量与发起人 startUser（无实例时为当前用户）。 */
	Map<String, Object> createVariableMap(String instId);

	/** 节点配置的执行人（assignee、candidateUsers、candidateGroups，其中 ${变量} 取自 vars）。 */
	List<BpmIdentity> findByDefIdNodeIdData(Map<String, Object> vars, String startUserId, String defId, String instId, String nodeId, boolean runtimePreview, boolean preview);
}
