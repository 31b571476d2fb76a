/*
 * Holds one step of a simulated path: the node's ID, name and type, and who would execute it.
 */
package com.lc.ibps.bpmn.vo;

import java.util.List;
import java.util.Map;

/**
 * 流程路径模拟结果：经过的节点与其执行人。
 */
public class FlowPathSimulationResultVo {
	private String nodeId;
	private String nodeName;
	private String nodeType;
	/**
	 * Each user is a string-to-string map; this class fixes no keys.
	 */
	private List<Map<String,String>> users;

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public List<Map<String,String>> getUsers() {
		return users;
	}

	public void setUsers(List<Map<String,String>> users) {
		this.users = users;
	}
}
