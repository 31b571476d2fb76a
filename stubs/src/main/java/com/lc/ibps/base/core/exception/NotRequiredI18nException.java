package com.lc.ibps.base.core.exception;

/**
 * 替身（stubs）：替代平台框架中消息无需再国际化的异常。
 */
public class NotRequiredI18nException extends BaseException {
	private static final long serialVersionUID = 1L;

	public NotRequiredI18nException(int state, String message) {
		super(state, message);
	}
}
