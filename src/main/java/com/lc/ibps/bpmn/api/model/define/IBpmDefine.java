/*
 * Read-only view of a stored process definition: its ID, key, name and status.
 */
package com.lc.ibps.bpmn.api.model.define;

/**
 * 流程定义。
 */
public interface IBpmDefine {
	String getDefId();

	String getDefKey();

	String getName();

	String getStatus();
}
