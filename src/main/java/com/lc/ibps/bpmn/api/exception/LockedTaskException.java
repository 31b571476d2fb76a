/*
 * Marks a task already locked by another user, carrying the StateEnum LOCKED_TASK error code with
 * the message.
 */
package com.lc.ibps.bpmn.api.exception;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;

/**
 * 任务已被他人锁定。
 */
public class LockedTaskException extends BaseException {
	private static final long serialVersionUID = 1L;

	public LockedTaskException(String message) {
		super(StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), message);
	}
}
