/*
 * Lists the process actions, each with a stable key and a display label. Nine of the keys (agree
 * through trigger) equal NodeStatus keys, and START, CUSTOM, END_PROCESS and SQWJ_DOWNLOAD have no
 * NodeStatus counterpart.
 */
package com.lc.ibps.bpmn.api.constant;

/**
 * 流程动作。驳回的键与 TaskActionType.REJECT 相同，二者共用默认常用语。
 */
public enum ActionType {
	START("start", "启动"),
	AGREE("agree", "同意"),
	OPPOSE("oppose", "反对"),
	ABANDON("abandon", "弃权"),
	SAVE("save", "保存"),
	REJECT("reject", "驳回"),
	/**
	 * The key rejectToStart matches NodeStatus.REJECT_TO_START, so a status can be looked up from
	 * an action key.
	 */
	REJECT_TO_START("rejectToStart", "驳回到发起人"),
	REJECT_TO_PREVIOUS("rejectToPrevious", "驳回到上一步"),
	REVOKE("revoke", "撤回"),
	TRIGGER("trigger", "触发流程"),
	CUSTOM("custom", "自定义"),
	END_PROCESS("endProcess", "终止流程"),
	SQWJ_DOWNLOAD("sqwjDownload", "申请文件下载");

	/**
	 * The key is what getKey returns, as opposed to the constant name. For example,
	 * REJECT_TO_PREVIOUS has the key rejectToPrevious.
	 */
	private final String key;
	private final String label;

	ActionType(String key, String label) {
		this.key = key;
		this.label = label;
	}

	public String getKey() {
		return key;
	}

	public String getLabel() {
		return label;
	}
}
