/*
 * Holds a process variable's key, name, data type and default value, and converts text to a typed
 * value according to a data type name.
 */
package com.lc.ibps.bpmn.core.model.var;

import java.io.Serializable;
import java.math.BigDecimal;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.model.define.IBpmVariableDefine;

import cn.hutool.core.date.DateUtil;

/**
 * 流程变量定义。
 */
public class BpmVariableDefine implements IBpmVariableDefine, Serializable {
	private static final long serialVersionUID = 1L;

	private String key;
	private String name;
	/**
	 * When no data type is set, the value is "string".
	 */
	private String dataType = "string";
	private Object defaultVal;

	/** 按数据类型转换文本取值：number 为整数或小数，boolean，date，其它为文本；空文本得到 null。 */
	public static Object getValue(String dataType, String value) {
		// Null, empty or whitespace-only text gives null for every data type.
		if (StringUtil.isBlank(value)) {
			return null;
		}
		if ("number".equals(dataType) || "int".equals(dataType) || "double".equals(dataType)) {
			BigDecimal number = new BigDecimal(value.trim());
			// For example, "12" has scale 0 and gives Long 12, and "1E+3" has scale -3 and gives
			// Long 1000. "12.50" or "12.0" gives a Double. Text that is not a number throws
			// NumberFormatException, and a value beyond long range throws ArithmeticException.
			return number.scale() <= 0 ? (Object) number.longValueExact() : (Object) number.doubleValue();
		}
		if ("boolean".equals(dataType)) {
			// Only "true", in any case, gives true. Any other text gives false.
			return Boolean.valueOf(value.trim());
		}
		if ("date".equals(dataType)) {
			// Text that hutool cannot parse as a date throws.
			return DateUtil.parse(value.trim()).toJdkDate();
		}
		// Any other data type returns the original text without trimming.
		return value;
	}

	@Override
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	@Override
	public Object getDefaultVal() {
		return defaultVal;
	}

	public void setDefaultVal(Object defaultVal) {
		this.defaultVal = defaultVal;
	}
}
