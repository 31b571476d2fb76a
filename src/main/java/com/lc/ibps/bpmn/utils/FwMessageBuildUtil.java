/*
 * Resolves which message template code a process node uses for a notify type, reading application
 * properties from the most specific key to the least specific.
 */
package com.lc.ibps.bpmn.utils;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;

/**
 * 流程消息模板：节点的模板（设置 bpm.message.template.&lt;定义ID&gt;.&lt;节点ID&gt;.&lt;类型&gt;），
 * 其次为该类型的模板（bpm.message.template.&lt;类型&gt;），都没有且取默认时为 bpm-&lt;类型&gt;。
 */
public class FwMessageBuildUtil {
	public static String getTemplateCode(String defId, String nodeId, String notifyType, boolean useDefault) {
		String code = AppUtil.getProperty(StringUtil.build("bpm.message.template.", defId, ".", nodeId, ".", notifyType), (String) null);
		// A blank value falls through as well as an absent one. For example, with defId d1, nodeId
		// n1 and type mail, the lookup tries bpm.message.template.d1.n1.mail, then
		// bpm.message.template.mail, then bpm-mail if useDefault is true, and otherwise returns
		// null.
		if (StringUtil.isBlank(code)) {
			code = AppUtil.getProperty(StringUtil.build("bpm.message.template.", notifyType), useDefault ? StringUtil.build("bpm-", notifyType) : null);
		}
		return code;
	}
}
