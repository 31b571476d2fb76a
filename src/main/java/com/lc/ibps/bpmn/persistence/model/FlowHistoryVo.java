/*
 * Request bean for looking up approval history by instance ID, by task ID, or by definition key
 * plus business key. Deciding which of these applies falls to the reader of this bean.
 */
package com.lc.ibps.bpmn.persistence.model;

/**
 * 审批历史请求：实例ID、任务ID或定义 key 加业务主键。
 */
public class FlowHistoryVo {
	private String instId;
	private String taskId;
	/**
	 * defKey and bizKey line up with the two arguments of BpmInstRepository.getByDefKeyBizKey,
	 * where a blank defKey drops the key filter and the search uses the business key alone.
	 */
	private String defKey;
	private String bizKey;
	/**
	 * Primitive boolean, so it is false until set.
	 */
	private boolean ignoreInstIdNull;

	public String getInstId() {
		return instId;
	}

	public void setInstId(String instId) {
		this.instId = instId;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getDefKey() {
		return defKey;
	}

	public void setDefKey(String defKey) {
		this.defKey = defKey;
	}

	public String getBizKey() {
		return bizKey;
	}

	public void setBizKey(String bizKey) {
		this.bizKey = bizKey;
	}

	public boolean isIgnoreInstIdNull() {
		return ignoreInstIdNull;
	}

	public void setIgnoreInstIdNull(boolean ignoreInstIdNull) {
		this.ignoreInstIdNull = ignoreInstIdNull;
	}
}
