/*
 * Serializable holder for a single node's status and the border color used to draw it.
 */
package com.lc.ibps.bpmn.api.model.image;

/**
 * 流程图中节点的样式：状态与其颜色。
 */
public class FlowImageStyle implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private String status;
	/**
	 * The border color is stored as given, with no default, so it is null until it is set.
	 */
	private String borderColor;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getBorderColor() {
		return borderColor;
	}

	public void setBorderColor(String borderColor) {
		this.borderColor = borderColor;
	}
}
