package com.lc.ibps.base.bo.persistence.vo;

/**
 * 替身（stubs）：替代表单服务的新建业务数据请求：业务对象编码、版本与 JSON 数据。
 */
public class DataObjectVo {
	private String boCode;
	private Integer version;
	private String data;

	public DataObjectVo() {
	}

	public DataObjectVo(String boCode, Integer version, String data) {
		this.boCode = boCode;
		this.version = version;
		this.data = data;
	}

	public String getBoCode() {
		return boCode;
	}

	public void setBoCode(String boCode) {
		this.boCode = boCode;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
