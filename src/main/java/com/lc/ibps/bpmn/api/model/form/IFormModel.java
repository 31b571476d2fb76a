/*
 * Read-only view of the form to show for a process or node.
 */
package com.lc.ibps.bpmn.api.model.form;

/**
 * 表单模型：类型、表单 key、表单来源、表单定义数据（JSON）以及是否含意见控件。
 */
public interface IFormModel {
	FormCategory getType();

	String getKey();

	String getFormSource();

	String getFormData();

	boolean hasFormOpinion();
}
