package com.lc.ibps.base.core.exception;

/**
 * 替身（stubs）：替代平台框架的业务异常，带状态码；消息可带 String.format 参数。
 */
public class BaseException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private Integer state;

	public BaseException(int state, String message, Object... args) {
		super(args == null || args.length == 0 || message == null ? message : String.format(message, args));
		this.state = state;
	}

	public BaseException(String message) {
		super(message);
	}

	public BaseException(Throwable cause) {
		super(cause.getMessage(), cause);
	}

	public Integer getState() {
		return state;
	}
}
