package com.lc.ibps.base.framework.validation.handler;

/**
 * 替身（stubs）：替代平台框架的处理校验器接口：按键校验（可多次调用，每个键一次），处理结束后释放所占资源。
 *
 * @param <T> 校验的类别
 */
public interface IHandlerValidator<T> {
	/** 校验一个键；有错误时返回的结果 hasError() 为 true。 */
	HandlerValidationErrors validate(String key);

	/** 释放本校验器在校验中取得的全部资源。 */
	void release();
}
