package com.lc.ibps.bpmn.api.define;

import java.util.List;

import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;

/**
 * 流程定义读取：由定义的 BPMN XML 构造流程模型与节点。
 */
public interface IBpmDefineReader {
	<T extends IBpmProcExtendDefine> IBpmProcDefine<T> getBpmProcDefine(String defId);

	/** 开始事件。 */
	IBpmNodeDefine getStartEvent(String defId);

	/** 开始事件之后的第一批节点（网关展开）。 */
	List<IBpmNodeDefine> findStartNode(String defId);

	/** 节点（含内嵌子流程中的节点）；不存在时为 null。 */
	IBpmNodeDefine getNode(String defId, String nodeId);

	/** 主流程的节点。 */
	List<IBpmNodeDefine> findNode(String defId);

	/** 主流程及内嵌子流程中的全部节点。 */
	List<IBpmNodeDefine> findNodeWithSubProcess(String defId);

	/** 内嵌子流程的开始事件之后的第一批节点。 */
	List<IBpmNodeDefine> findSubProcessStartNode(String defId, String subProcessNodeId);

	/** 自动节点（无需人办理的节点）。 */
	List<IBpmNodeDefine> findAutomaticNode(String defId);

	/** 各流程定义的全部节点名称（去重）。 */
	List<String> findAllNodeName(List<String> defIds);
}
