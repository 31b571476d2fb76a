package com.lc.ibps.base.framework.validation.handler;

import java.util.function.Function;

import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;

/**
 * 替身（stubs）：替代平台框架的处理校验工具：建立“唯一处理”校验器（同一对象同时只允许一个处理者），
 * 并在处理结束后释放校验器所占的锁。锁只在本进程内有效。
 */
public class HandlerValidationUtil {
	/**
	 * 建立唯一处理校验器。
	 *
	 * @param key 业务键（如 bpm.task）
	 * @param action 动作（如 handle）
	 * @param expireMillis 锁的有效毫秒数，超过后可被他人接管；为 null 时不过期
	 * @param labelFunction 由对象ID得到提示用名称，为 null 时直接用ID
	 */
	public static IHandlerValidator<UniqueHandlerValidation> createUniqueHandlerValidator2(String key, String action, Long expireMillis, Function<String, String> labelFunction) {
		return new UniqueHandlerValidation(key, action, expireMillis, labelFunction);
	}

	/** 处理结束后调用：释放校验器取得的全部锁；校验器为 null 时不做任何事。 */
	public static void processAfterInvoke(IHandlerValidator<?> validator) {
		if (validator != null) {
			validator.release();
		}
	}
}
