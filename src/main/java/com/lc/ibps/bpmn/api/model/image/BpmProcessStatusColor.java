/*
 * Serializable holder that ties a status key and its display name to a color string.
 */
package com.lc.ibps.bpmn.api.model.image;

/**
 * 流程状态颜色：状态键、名称与颜色。
 */
public class BpmProcessStatusColor implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private String key;
	private String name;
	/**
	 * The color is kept as an opaque string; nothing here checks its format.
	 */
	private String color;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}
}
