/*
 * Returns the configured message-type text unchanged, or inner when the property is unset.
 */
package com.lc.ibps.bpmn.utils;

import com.lc.ibps.base.core.util.AppUtil;

/**
 * 通知工具：可用的消息类型（设置 bpm.notify.message-types，默认 inner 站内信）。
 */
public class NotifyUtil {
	public static String buildMessageTypeListString() {
		return AppUtil.getProperty("bpm.notify.message-types", "inner");
	}
}
