package com.lc.ibps.base.core.exception;

/**
 * 替身（stubs）：替代平台框架的权限异常。
 */
public class PermissionException extends BaseException {
	private static final long serialVersionUID = 1L;

	public PermissionException(String message) {
		super(message);
	}
}
