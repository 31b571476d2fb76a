/*
 * Holds an upload request for a task's attachments as a list of instance attachment records.
 */
package com.lc.ibps.bpmn.vo;

import java.util.List;

/**
 * 上传附件请求：附件为实例附件记录。
 */
public class BpmUploadAttaVo {
	private String taskId;
	/**
	 * Typed as Object, so elements arrive as whatever the deserializer produces; this class
	 * applies no structure.
	 */
	private List<Object> bpmInstAttachmentVos;

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public List<Object> getBpmInstAttachmentVos() {
		return bpmInstAttachmentVos;
	}

	public void setBpmInstAttachmentVos(List<Object> bpmInstAttachmentVos) {
		this.bpmInstAttachmentVos = bpmInstAttachmentVos;
	}
}
