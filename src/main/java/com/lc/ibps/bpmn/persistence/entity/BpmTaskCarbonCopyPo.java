/*
 * Carbon-copy notice sent from one user to another for a task in a process instance. It copies the
 * definition ID and name, the subject, and the node ID and name into the row, so these values are
 * available from the row alone. No code here links the read flag to the read time, so setting one
 * does not set the other.
 */
package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import java.util.Date;

/**
 * 流程抄送（表 BPM_TASK_CARBON_COPY）：read 为 Y 表示已读。
 */
public class BpmTaskCarbonCopyPo extends AbstractPo {
	private static final long serialVersionUID = 1L;

	private String procInstId;
	private String procDefId;
	private String procDefName;
	private String subject;
	private String nodeId;
	private String nodeName;
	private String taskId;
	private String senderId;
	private String receiverId;
	/**
	 * A flag kept as a string, not a boolean, so comparisons must use the exact stored text.
	 */
	private String read;
	/**
	 * Stays null until it is set, even after read changes.
	 */
	private Date readTime;
	/**
	 * Opinion text attached to this copy, separate from any approval record.
	 */
	private String opinion;
	private Date createTime;

	public String getProcInstId() {
		return procInstId;
	}

	public void setProcInstId(String procInstId) {
		this.procInstId = procInstId;
	}

	public String getProcDefId() {
		return procDefId;
	}

	public void setProcDefId(String procDefId) {
		this.procDefId = procDefId;
	}

	public String getProcDefName() {
		return procDefName;
	}

	public void setProcDefName(String procDefName) {
		this.procDefName = procDefName;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getSenderId() {
		return senderId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public String getReceiverId() {
		return receiverId;
	}

	public void setReceiverId(String receiverId) {
		this.receiverId = receiverId;
	}

	public String getRead() {
		return read;
	}

	public void setRead(String read) {
		this.read = read;
	}

	public Date getReadTime() {
		return readTime;
	}

	public void setReadTime(Date readTime) {
		this.readTime = readTime;
	}

	public String getOpinion() {
		return opinion;
	}

	public void setOpinion(String opinion) {
		this.opinion = opinion;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
