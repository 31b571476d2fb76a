/*
 * Mutable, serializable node definition that the specialised node types extend. It holds the
 * node's ID, name, type, settings, buttons, variables, executor and condition expressions, and
 * links to its neighbouring nodes, its parent node and its owning process. The graph links are
 * plain lists filled by whoever builds the model, and nothing here keeps the incoming and outgoing
 * lists consistent with each other. Equality and the hash code depend only on the node ID.
 */
package com.lc.ibps.bpmn.api.model.node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmVariableDefine;
import com.lc.ibps.bpmn.api.model.define.NodeAttributes;

/**
 * 流程节点定义的通用实现。进出节点、上级节点与所属流程不输出为 JSON；同一流程中按节点ID判等。
 * candidates 为节点配置的执行人表达式（assignee、candidateUsers、candidateGroups），
 * conditions 为各出口连线的条件（目标节点ID → 条件表达式）。
 */
public class BaseBpmNodeDefine implements IBpmNodeDefine, Serializable {
	private static final long serialVersionUID = 1L;

	private String nodeId;
	private String name;
	private NodeType type;
	/**
	 * Settings, buttons, variables and both neighbour lists start non-null, so callers can add to
	 * them directly; candidates, conditions, the default target and the parent and process links
	 * start null and must be checked before use.
	 */
	private NodeAttributes localProperties = new NodeAttributes();
	private List<Button> buttons = new ArrayList<Button>();
	private List<IBpmVariableDefine> variableList = new ArrayList<IBpmVariableDefine>();
	private Map<String, String> candidates;
	private Map<String, String> conditions;
	private String defaultFlowTarget;
	private List<IBpmNodeDefine> outgoingNodeList = new ArrayList<IBpmNodeDefine>();
	private List<IBpmNodeDefine> incomeNodeList = new ArrayList<IBpmNodeDefine>();
	private IBpmNodeDefine parentBpmNodeDefine;
	private IBpmProcDefine<?> bpmProcDefine;

	@Override
	public String getNodeId() {
		return nodeId;
	}

	/**
	 * Because equals and hashCode read nodeId, changing it after the node is placed in a HashSet
	 * or used as a HashMap key breaks lookups there.
	 */
	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public NodeType getType() {
		return type;
	}

	public void setType(NodeType type) {
		this.type = type;
	}

	@Override
	public NodeAttributes getLocalProperties() {
		return localProperties;
	}

	public void setLocalProperties(NodeAttributes localProperties) {
		this.localProperties = localProperties;
	}

	@Override
	public List<Button> getButtons() {
		return buttons;
	}

	public void setButtons(List<Button> buttons) {
		this.buttons = buttons;
	}

	@JsonIgnore
	public List<IBpmVariableDefine> getVariableList() {
		return variableList;
	}

	public void setVariableList(List<IBpmVariableDefine> variableList) {
		this.variableList = variableList;
	}

	@JsonIgnore
	public Map<String, String> getCandidates() {
		return candidates;
	}

	public void setCandidates(Map<String, String> candidates) {
		this.candidates = candidates;
	}

	@JsonIgnore
	public Map<String, String> getConditions() {
		return conditions;
	}

	public void setConditions(Map<String, String> conditions) {
		this.conditions = conditions;
	}

	@JsonIgnore
	public String getDefaultFlowTarget() {
		return defaultFlowTarget;
	}

	public void setDefaultFlowTarget(String defaultFlowTarget) {
		this.defaultFlowTarget = defaultFlowTarget;
	}

	@Override
	@JsonIgnore
	public List<IBpmNodeDefine> getOutgoingNodeList() {
		// Without @JsonIgnore, a node listed as incoming by its own outgoing target would make
		// Jackson follow the links back and forth without end.
		return outgoingNodeList;
	}

	public void setOutgoingNodeList(List<IBpmNodeDefine> outgoingNodeList) {
		// Stores the caller's list itself, so later changes to that list show up here, and a null
		// argument replaces the empty default list.
		this.outgoingNodeList = outgoingNodeList;
	}

	@Override
	@JsonIgnore
	public List<IBpmNodeDefine> getIncomeNodeList() {
		return incomeNodeList;
	}

	public void setIncomeNodeList(List<IBpmNodeDefine> incomeNodeList) {
		this.incomeNodeList = incomeNodeList;
	}

	@Override
	@JsonIgnore
	public IBpmNodeDefine getParentBpmNodeDefine() {
		return parentBpmNodeDefine;
	}

	public void setParentBpmNodeDefine(IBpmNodeDefine parentBpmNodeDefine) {
		this.parentBpmNodeDefine = parentBpmNodeDefine;
	}

	@Override
	@JsonIgnore
	public IBpmProcDefine<?> getBpmProcDefine() {
		return bpmProcDefine;
	}

	public void setBpmProcDefine(IBpmProcDefine<?> bpmProcDefine) {
		this.bpmProcDefine = bpmProcDefine;
	}

	@Override
	public boolean equals(Object o) {
		// Accepts any IBpmNodeDefine, not only this class, and compares node IDs alone, so two
		// nodes that both have null IDs are equal; equals(null) is false because instanceof fails
		// on null.
		return o instanceof IBpmNodeDefine && Objects.equals(nodeId, ((IBpmNodeDefine) o).getNodeId());
	}

	@Override
	public int hashCode() {
		// Objects.hashCode gives 0 for a null ID, which keeps this consistent with equals treating
		// all null-ID nodes as one.
		return Objects.hashCode(nodeId);
	}
}
