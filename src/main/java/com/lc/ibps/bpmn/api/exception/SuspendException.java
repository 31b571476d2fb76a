/*
 * Marks a suspended task, passing the StateEnum SUSPEND_TASK error code and the message to
 * BaseException.
 */
package com.lc.ibps.bpmn.api.exception;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;

/**
 * 任务已挂起。
 */
public class SuspendException extends BaseException {
	private static final long serialVersionUID = 1L;

	public SuspendException(String message) {
		super(StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), message);
	}
}
