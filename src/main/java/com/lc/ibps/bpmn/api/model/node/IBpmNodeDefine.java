/*
 * Contract for a node in a parsed process model, covering its identity, type, settings, buttons
 * and its place in the graph.
 */
package com.lc.ibps.bpmn.api.model.node;

import java.util.List;

import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.NodeAttributes;

/**
 * 流程节点定义。同一流程中按节点ID判等。
 */
public interface IBpmNodeDefine {
	String getNodeId();

	String getName();

	NodeType getType();

	NodeAttributes getLocalProperties();

	List<Button> getButtons();

	/**
	 * The next and previous nodes come as lists, so a node with several incoming or outgoing flows
	 * lists each neighbour separately.
	 */
	List<IBpmNodeDefine> getOutgoingNodeList();

	List<IBpmNodeDefine> getIncomeNodeList();

	/**
	 * The parent node and owning process links let a caller walk up from a node to its enclosing
	 * node or process.
	 */
	IBpmNodeDefine getParentBpmNodeDefine();

	IBpmProcDefine<?> getBpmProcDefine();
}
