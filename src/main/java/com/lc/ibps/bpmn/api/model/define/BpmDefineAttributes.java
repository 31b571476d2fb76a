/*
 * Serializable holder for three process-wide switches, each a boolean with a plain getter and
 * setter.
 */
package com.lc.ibps.bpmn.api.model.define;

/**
 * 流程级设置：允许转办、第一个节点由发起人指定执行人、启动时跳过第一个节点。
 */
public class BpmDefineAttributes implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * All three flags are primitive booleans, so an instance that was never configured reads false
	 * for each of them, never null.
	 */
	private boolean allowTransTo;
	private boolean firstNodeUserAssign;
	private boolean skipFirstNode;

	public boolean isAllowTransTo() {
		return allowTransTo;
	}

	public void setAllowTransTo(boolean allowTransTo) {
		this.allowTransTo = allowTransTo;
	}

	public boolean isFirstNodeUserAssign() {
		return firstNodeUserAssign;
	}

	public void setFirstNodeUserAssign(boolean firstNodeUserAssign) {
		this.firstNodeUserAssign = firstNodeUserAssign;
	}

	public boolean isSkipFirstNode() {
		return skipFirstNode;
	}

	public void setSkipFirstNode(boolean skipFirstNode) {
		this.skipFirstNode = skipFirstNode;
	}
}
