package com.lc.ibps.base.bo.model;

import com.lc.ibps.base.bo.persistence.entity.BoDefPo;

/**
 * 替身（stubs）：替代表单服务的业务对象数据：id 为数据主键，data 为 JSON 数据；newData 为待合并的新数据。
 */
public class DataObjectModel implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private BoDefPo boDef;
	private String data;
	private int version;
	private String newData;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public BoDefPo getBoDef() {
		return boDef;
	}

	public void setBoDef(BoDefPo boDef) {
		this.boDef = boDef;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getNewData() {
		return newData;
	}

	public void setNewData(String newData) {
		this.newData = newData;
	}

	/** 业务对象定义ID。 */
	public String getDefId() {
		return boDef == null ? null : boDef.getId();
	}
}
