/*
 * Holds a fill-in attachment request: the instance ID, the attachments as JSON array text, and a
 * note.
 */
package com.lc.ibps.bpmn.vo;

/**
 * 填报附件请求：实例ID、附件 JSON 数组文本与说明。
 */
public class AttachmentVo {
	private String instId;
	/**
	 * Kept as raw text, not a list. The tests show doubly escaped text being accepted and text
	 * that is not an array being skipped.
	 */
	private String attachments;
	private String note;

	public String getInstId() {
		return instId;
	}

	public void setInstId(String instId) {
		this.instId = instId;
	}

	public String getAttachments() {
		return attachments;
	}

	public void setAttachments(String attachments) {
		this.attachments = attachments;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}
}
