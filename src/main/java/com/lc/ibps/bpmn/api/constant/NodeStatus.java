/*
 * Lists the states of a node's approval record. Most keys equal ActionType keys. PENDING, SKIP,
 * INFORM_UPDATE_ATTA, UPLOAD_ATTA and MANUAL_END have no ActionType counterpart.
 */
package com.lc.ibps.bpmn.api.constant;

/**
 * 节点（审批记录）状态。
 */
public enum NodeStatus {
	/**
	 * pending and skip describe records where nobody has acted yet or where the node was passed
	 * over.
	 */
	PENDING("pending", "待审批"),
	SKIP("skip", "跳过"),
	AGREE("agree", "同意"),
	OPPOSE("oppose", "反对"),
	ABANDON("abandon", "弃权"),
	SAVE("save", "保存"),
	REJECT("reject", "驳回"),
	REJECT_TO_START("rejectToStart", "驳回到发起人"),
	REJECT_TO_PREVIOUS("rejectToPrevious", "驳回到上一步"),
	REVOKE("revoke", "撤回"),
	TRIGGER("trigger", "触发流程"),
	INFORM_UPDATE_ATTA("informUpdateAtta", "通知更新附件"),
	UPLOAD_ATTA("uploadAtta", "上传附件"),
	/**
	 * The key manualend is shared with ProcInstStatus.STATUS_MANUAL_END.
	 */
	MANUAL_END("manualend", "人工终止");

	private final String key;
	private final String label;

	NodeStatus(String key, String label) {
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
