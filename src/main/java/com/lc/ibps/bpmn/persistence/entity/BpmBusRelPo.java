/*
 * Row linking a process instance ID to a business key and a business-object code, with a creation
 * time. It adds only plain getters and setters to AbstractPo, with no checks or defaults.
 */
package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import java.util.Date;

/**
 * 实例与业务数据的关联（表 BPM_BUS_REL）：业务对象保存方式为 instance 时，每次保存的数据以同一业务主键新建。
 */
public class BpmBusRelPo extends AbstractPo {
	private static final long serialVersionUID = 1L;

	private String procInstId;
	private String businesskey;
	private String boCode;
	private Date createTime;

	public String getProcInstId() {
		return procInstId;
	}

	public void setProcInstId(String procInstId) {
		this.procInstId = procInstId;
	}

	public String getBusinesskey() {
		return businesskey;
	}

	public void setBusinesskey(String businesskey) {
		this.businesskey = businesskey;
	}

	public String getBoCode() {
		return boCode;
	}

	public void setBoCode(String boCode) {
		this.boCode = boCode;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
