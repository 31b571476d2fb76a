package com.lc.ibps.base.bo.persistence.entity;

/**
 * 替身（stubs）：替代表单服务的业务对象属性。
 */
public class BoAttrPo implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private String code;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
