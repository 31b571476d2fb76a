/*
 * Stores the business-data flags as action-command variables, and fills a parameter map from
 * variable definitions using given values or defaults.
 */
package com.lc.ibps.bpmn.utils;

import java.util.List;
import java.util.Map;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.cmd.ActionCmd;
import com.lc.ibps.bpmn.api.model.define.IBpmVariableDefine;
import com.lc.ibps.bpmn.core.model.var.BpmVariableDefine;

/**
 * 流程命令变量工具。
 */
public class BpmCmdVariableUtil {
	public static final String IS_SAVE_BUSINESS_DATA = "isSaveBusinessData_";
	public static final String SAVE_BUSINESS_DATA_MODE = "saveBusinessDataMode_";

	/** 是否由流程引擎保存业务数据，未指定时为是。 */
	public static void setIsSaveBusinessData(ActionCmd cmd, Boolean isSaveBusinessData) {
		cmd.addVariable(IS_SAVE_BUSINESS_DATA, isSaveBusinessData == null ? Boolean.TRUE : isSaveBusinessData);
	}

	public static boolean isSaveBusinessData(ActionCmd cmd) {
		// Only an explicit Boolean.FALSE means no. A missing variable or any other value counts as
		// yes, which matches the setter's default.
		return !Boolean.FALSE.equals(cmd.getVariable(IS_SAVE_BUSINESS_DATA));
	}

	/** 业务数据保存方式：add 新增、upd/update 按主键更新、default 按已有数据决定。 */
	public static void setSaveBusinessDataMode(ActionCmd cmd, String mode) {
		cmd.addVariable(SAVE_BUSINESS_DATA_MODE, mode);
	}

	/** 按变量定义取值放入 params：vars 中有值的按数据类型转换，否则取默认值。 */
	public static Map<String, Object> setGlobalVariable(Map<String, ?> vars, List<IBpmVariableDefine> defs, Map<String, Object> params) {
		for (IBpmVariableDefine def : defs) {
			// A null vars map makes every definition take its default.
			Object value = vars == null ? null : vars.get(def.getKey());
			// A blank value counts as absent. For example, vars {amount: ""} with default "0"
			// stores "0" converted by the data type.
			if (value == null || StringUtil.isBlank(value.toString())) {
				value = def.getDefaultVal();
			}
			// Without a value or a default, the key is still put with null. The same params map is
			// returned.
			params.put(def.getKey(), value == null ? null : BpmVariableDefine.getValue(def.getDataType(), value.toString()));
		}
		return params;
	}
}
