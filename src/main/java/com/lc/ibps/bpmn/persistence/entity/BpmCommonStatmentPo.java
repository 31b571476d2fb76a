/*
 * Common-statement entry: the text in value, the action it belongs to, the isDefault and enabled
 * flags kept as strings, a sort number, and creator and timestamp audit data.
 */
package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import java.util.Date;

/**
 * 常用语（表 BPM_COMMON_STATMENT）：按动作区分，isDefault、enabled 取 Y/N。
 */
public class BpmCommonStatmentPo extends AbstractPo {
	private static final long serialVersionUID = 1L;

	private String value;
	private String action;
	/**
	 * Stored as a String, not a boolean, so comparisons must match the stored flag text exactly. A
	 * null means the flag was never set.
	 */
	private String isDefault;
	private String enabled;
	/**
	 * An Integer, so an unset sort number is null rather than zero.
	 */
	private Integer sn;
	private String createBy;
	private Date createTime;
	private Date updateTime;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getIsDefault() {
		return isDefault;
	}

	public void setIsDefault(String isDefault) {
		this.isDefault = isDefault;
	}

	public String getEnabled() {
		return enabled;
	}

	public void setEnabled(String enabled) {
		this.enabled = enabled;
	}

	public Integer getSn() {
		return sn;
	}

	public void setSn(Integer sn) {
		this.sn = sn;
	}

	public String getCreateBy() {
		return createBy;
	}

	public void setCreateBy(String createBy) {
		this.createBy = createBy;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
}
