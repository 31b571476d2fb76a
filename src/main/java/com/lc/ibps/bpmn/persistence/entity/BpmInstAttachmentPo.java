/*
 * Links a process instance to an attachment, with a type name, a sort number, a seal flag, a note
 * and creator audit data, all as plain properties with no checks.
 */
package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import java.util.Date;

/**
 * 流程实例附件（表 BPM_INST_ATTACHMENT）：seal 为 Y 表示已封存。
 */
public class BpmInstAttachmentPo extends AbstractPo {
	private static final long serialVersionUID = 1L;

	private String instId;
	private String attachmentId;
	private String typeName;
	/**
	 * A Short, so the sort number is limited to 32767 and stays null when it is never set.
	 */
	private Short sn;
	/**
	 * A flag kept as text with no checking here. Callers compare it themselves.
	 */
	private String seal;
	private String note;
	private String createBy;
	private Date createTime;

	public String getInstId() {
		return instId;
	}

	public void setInstId(String instId) {
		this.instId = instId;
	}

	public String getAttachmentId() {
		return attachmentId;
	}

	public void setAttachmentId(String attachmentId) {
		this.attachmentId = attachmentId;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public Short getSn() {
		return sn;
	}

	public void setSn(Short sn) {
		this.sn = sn;
	}

	public String getSeal() {
		return seal;
	}

	public void setSeal(String seal) {
		this.seal = seal;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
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
