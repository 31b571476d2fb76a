/*
 * Marks a missing task, passing the StateEnum NO_TASK error code and the message to BaseException.
 */
package com.lc.ibps.bpmn.api.exception;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;

/**
 * 任务不存在。
 */
public class NoTaskException extends BaseException {
	private static final long serialVersionUID = 1L;

	public NoTaskException(String message) {
		super(StateEnum.ERROR_BPMN_NO_TASK.getCode(), message);
	}
}
