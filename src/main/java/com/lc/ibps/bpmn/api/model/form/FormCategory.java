/*
 * Fixed set of form kinds, each tied to a lowercase string value that fromValue maps back to a
 * constant.
 */
package com.lc.ibps.bpmn.api.model.form;

/**
 * 表单类型：内部表单（业务对象数据由流程保存）、URL 表单、框架页面、无表单。
 */
public enum FormCategory {
	INNER("inner"), URL_LOAD("url_load"), FRAME("frame"), NONE("none");

	private final String value;

	FormCategory(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}

	public static FormCategory fromValue(String value) {
		for (FormCategory category : values()) {
			// The match ignores case, so "INNER" and "inner" both give INNER; equalsIgnoreCase is
			// false for null, so a null or unknown value falls through.
			if (category.value.equalsIgnoreCase(value)) {
				return category;
			}
		}
		// Returns null rather than throwing, so callers must check the result before using it.
		return null;
	}
}
