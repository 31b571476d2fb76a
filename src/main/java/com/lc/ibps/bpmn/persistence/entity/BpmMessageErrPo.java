/*
 * Record of one failed message send: the process instance, task and node it came from, the
 * subject, message type, receiver and content, the error text and a creation time. The fields are
 * plain strings with no checking, so a record can be kept even when some context, such as the
 * task, is absent.
 */
package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import java.util.Date;

/**
 * 流程消息发送错误记录（表 BPM_MESSAGE_ERR）。
 */
public class BpmMessageErrPo extends AbstractPo {
	private static final long serialVersionUID = 1L;

	private String procInstId;
	private String taskId;
	private String nodeId;
	private String subject;
	private String messageType;
	private String receiver;
	private String content;
	/**
	 * Stored next to content, so one record holds both what was sent and why it failed.
	 */
	private String errMsg;
	private Date createTime;

	public String getProcInstId() {
		return procInstId;
	}

	public void setProcInstId(String procInstId) {
		this.procInstId = procInstId;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public String getReceiver() {
		return receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
