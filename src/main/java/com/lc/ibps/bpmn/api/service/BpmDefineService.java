package com.lc.ibps.bpmn.api.service;

import java.util.List;

import com.lc.ibps.bpmn.api.model.define.IBpmDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmVariableDefine;

/**
 * 流程定义服务。
 */
public interface BpmDefineService {
	/** 按定义ID（或 Activiti 的定义ID）取定义；不存在时为 null。 */
	IBpmDefine getBpmDefinitionByDefId(String defId);

	/** 按 key 取主版本。 */
	IBpmDefine getBpmDefinitionByDefKey(String defKey);

	/** 按 key 取主版本；fromCache 为否时总是读库。 */
	IBpmDefine getBpmDefinitionByDefKey(String defKey, boolean fromCache);

	/** 流程变量定义。 */
	List<IBpmVariableDefine> getVariableDefs(String defId);

	/** 节点变量定义。 */
	List<IBpmVariableDefine> getVariableDefs(String defId, String nodeId);

	/** 确保定义已部署到 Activiti（首次使用时部署），返回 Activiti 的定义ID。 */
	String deploy(String defId);
}
