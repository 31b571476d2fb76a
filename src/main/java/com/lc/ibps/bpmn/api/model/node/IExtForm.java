/*
 * Read-only view of a process form setting, given as a category and a single value string.
 */
package com.lc.ibps.bpmn.api.model.node;

import com.lc.ibps.bpmn.api.model.form.FormCategory;

/**
 * 流程表单设置：类型与表单值（内部表单为表单 key，URL 表单为地址）。
 */
public interface IExtForm {
	FormCategory getType();

	String getFormValue();
}
