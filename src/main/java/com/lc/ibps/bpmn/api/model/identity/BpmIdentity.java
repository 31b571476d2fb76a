/*
 * Read-only view of one executor, with the type string that marks a single user.
 */
package com.lc.ibps.bpmn.api.model.identity;

/**
 * 流程执行人：ID、名称与类型（employee 用户，或 org、role、position 等参与者组）。
 */
public interface BpmIdentity {
	/**
	 * Type value for a single user; the other executor kinds use other type strings.
	 */
	String TYPE_EMPLOYEE = "employee";

	String getId();

	String getName();

	String getType();
}
