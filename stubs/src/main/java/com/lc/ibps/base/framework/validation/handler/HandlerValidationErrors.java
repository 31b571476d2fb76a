package com.lc.ibps.base.framework.validation.handler;

import java.util.ArrayList;
import java.util.List;

/**
 * 替身（stubs）：替代平台框架的处理校验结果：错误消息列表。
 */
public class HandlerValidationErrors {
	private final List<String> errors = new ArrayList<String>();

	public boolean hasError() {
		return !errors.isEmpty();
	}

	public void addError(String error) {
		errors.add(error);
	}

	public List<String> getErrors() {
		return errors;
	}
}
