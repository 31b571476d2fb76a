/*
 * Log line for an operation on a process instance: the operation type, free-text content, the
 * creator and the creation time.
 */
package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import java.util.Date;

/**
 * 流程操作日志（表 BPM_OPER_LOG）：operType 为操作类型（如查看流程图、挂起）。
 */
public class BpmOperLogPo extends AbstractPo {
	private static final long serialVersionUID = 1L;

	private String procInstId;
	/**
	 * The type is a plain string with no fixed set enforced here, so a new operation type needs no
	 * change to this class.
	 */
	private String operType;
	private String content;
	private String createBy;
	private Date createTime;

	public String getProcInstId() {
		return procInstId;
	}

	public void setProcInstId(String procInstId) {
		this.procInstId = procInstId;
	}

	public String getOperType() {
		return operType;
	}

	public void setOperType(String operType) {
		this.operType = operType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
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
}
