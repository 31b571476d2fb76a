package com.lc.ibps.base.core.util;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.springframework.data.util.Pair;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;

/**
 * 替身（stubs）：替代平台框架的异常工具：从异常的原因链中找出带状态码的业务异常，得到（状态码，消息）。
 */
public class ExceptionUtil {
	/**
	 * 沿原因链查找第一个状态码不为空的 BaseException，返回其（状态码，消息）；
	 * 找不到时返回（流程任务错误码，最底层原因的消息）。消息为空时以状态说明或异常类名代替。
	 */
	public static Pair<Integer, String> analysisCauseWithState(Exception e) {
		Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
		Throwable root = e;
		for (Throwable t = e; t != null && seen.add(t); t = t.getCause()) {
			if (t instanceof BaseException && ((BaseException) t).getState() != null) {
				int state = ((BaseException) t).getState();
				StateEnum stateEnum = StateEnum.fromCode(state);
				String message = t.getMessage() != null ? t.getMessage() : stateEnum != null ? stateEnum.getText() : t.getClass().getName();
				return Pair.of(state, message);
			}
			root = t;
		}
		String message = root == null ? StateEnum.ERROR_BPMN_TASK.getText() : root.getMessage() != null ? root.getMessage() : root.getClass().getName();
		return Pair.of(StateEnum.ERROR_BPMN_TASK.getCode(), message);
	}
}
