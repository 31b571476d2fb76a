/*
 * Serializable holder for the layout of one process diagram. It keeps the definition id and name,
 * the overall width and height, and a list of per-node shapes. Each field has a plain getter and
 * setter with no checks.
 */
package com.lc.ibps.bpmn.api.model.def;

import java.util.List;

/**
 * 流程图布局：图的宽高与各节点的形状（来自 BPMN 的图形信息）。
 */
public class BpmDefLayout implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private String defId;
	private String name;
	/**
	 * Width and height are primitive doubles, so an unset layout reports 0.0 rather than null.
	 */
	private double width;
	private double height;
	/**
	 * Stays null until setListLayout is called. The getter returns the stored list itself, so
	 * changes made through it affect this object.
	 */
	private List<BpmNodeLayout> listLayout;

	public String getDefId() {
		return defId;
	}

	public void setDefId(String defId) {
		this.defId = defId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public List<BpmNodeLayout> getListLayout() {
		return listLayout;
	}

	public void setListLayout(List<BpmNodeLayout> listLayout) {
		this.listLayout = listLayout;
	}
}
