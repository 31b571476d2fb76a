/*
 * Records one reminder as a plain bean mapped to BPM_TASK_REMINDER_REC: the process instance and
 * task that were reminded, the user ID, and when it happened. Values pass through the accessors
 * unchecked, and each field may be null.
 */
package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import java.util.Date;

/**
 * 催办记录（表 BPM_TASK_REMINDER_REC）。
 */
public class BpmTaskReminderRecPo extends AbstractPo {
	private static final long serialVersionUID = 1L;

	private String procInstId;
	private String taskId;
	private String userId;
	private Date remindTime;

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

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Date getRemindTime() {
		return remindTime;
	}

	public void setRemindTime(Date remindTime) {
		this.remindTime = remindTime;
	}
}
