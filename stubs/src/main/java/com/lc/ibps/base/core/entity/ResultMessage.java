package com.lc.ibps.base.core.entity;

/**
 * 替身（stubs）：替代平台框架的操作结果消息：结果（成功 1、失败 0）与消息。
 */
public class ResultMessage {
	public static final int SUCCESS = 1;
	public static final int FAIL = 0;

	private int result;
	private String message;

	public ResultMessage(int result, String message) {
		this.result = result;
		this.message = message;
	}

	public int getResult() {
		return result;
	}

	public String getMessage() {
		return message;
	}
}
