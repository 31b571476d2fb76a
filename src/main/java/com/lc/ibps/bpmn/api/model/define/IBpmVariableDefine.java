/*
 * Read-only view of one declared process variable.
 */
package com.lc.ibps.bpmn.api.model.define;

/**
 * 流程变量定义：键、名称、数据类型（string、number、boolean、date）与默认值。
 */
public interface IBpmVariableDefine {
	String getKey();

	String getName();

	String getDataType();

	/**
	 * The default value is typed Object, so callers must cast it to match the declared data type.
	 */
	Object getDefaultVal();
}
