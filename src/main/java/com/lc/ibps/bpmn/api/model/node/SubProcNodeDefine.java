/*
 * Node definition that adds a separate process model built from the nodes inside an embedded
 * subprocess.
 */
package com.lc.ibps.bpmn.api.model.node;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;

/**
 * 内嵌子流程节点：子流程内的节点构成子流程模型。
 */
public class SubProcNodeDefine extends BaseBpmNodeDefine {
	private static final long serialVersionUID = 1L;

	private IBpmProcDefine<?> bpmChildProcDefine;

	/**
	 * Ignored by Jackson, like the owning-process link, so the child model does not appear in a
	 * node's JSON; it stays null until set.
	 */
	@JsonIgnore
	public IBpmProcDefine<?> getBpmChildProcDefine() {
		return bpmChildProcDefine;
	}

	public void setBpmChildProcDefine(IBpmProcDefine<?> bpmChildProcDefine) {
		this.bpmChildProcDefine = bpmChildProcDefine;
	}
}
