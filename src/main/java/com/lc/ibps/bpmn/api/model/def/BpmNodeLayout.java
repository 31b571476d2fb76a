/*
 * Serializable holder for one node's shape on a process diagram: ID, name and type strings, plus
 * position and size as doubles, all read and written through plain getters and setters.
 */
package com.lc.ibps.bpmn.api.model.def;

/**
 * 流程图中一个节点的形状：节点ID、名称、类型与位置尺寸。
 */
public class BpmNodeLayout implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private String nodeId;
	private String name;
	private String nodeType;
	/**
	 * Position and size are stored exactly as given; no setter checks for negative or zero values,
	 * and all four read 0.0 until set.
	 */
	private double x;
	private double y;
	private double width;
	private double height;

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public double getWidth() {
		return width;
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public double getHeight() {
		return height;
	}

	public void setHeight(double height) {
		this.height = height;
	}
}
