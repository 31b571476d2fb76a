/*
 * Marks an attempt on a task that is still being handled, using the HANDLING_TASK error code of
 * StateEnum.
 */
package com.lc.ibps.bpmn.api.exception;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;

/**
 * 任务正在处理中。
 */
public class HandlingTaskException extends BaseException {
	private static final long serialVersionUID = 1L;

	public HandlingTaskException(String message) {
		super(StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), message);
	}
}
