/*
 * Builds the button lists for the task, start and instance-view pages. Every list is newly built.
 * It holds the node's configured buttons if the node has any, otherwise the matching default
 * table. Callers can then narrow a list for suspended tasks or add the remove-draft button, both
 * in place.
 */
package com.lc.ibps.bpmn.utils;

import java.util.ArrayList;
import java.util.List;

import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;

import com.lc.ibps.bpmn.api.model.node.Button;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;

/**
 * 流程按钮：节点配置的按钮（buttons 属性），未配置时取默认按钮。
 */
public class BpmButtonUtil {
	/** 启动页的默认按钮。 */
	private static final String[][] START_BUTTONS = { { "start", "启动" }, { "saveDraft", "保存草稿" }, { "flowImage", "流程图" } };

	/** 任务的默认按钮。 */
	private static final String[][] TASK_BUTTONS = { { "agree", "同意" }, { "oppose", "反对" }, { "reject", "驳回" }, { "rejectToStart", "驳回到发起人" },
			{ "save", "保存" }, { "flowImage", "流程图" }, { "approvalHistory", "审批历史" } };
	/** 会签任务的默认按钮。 */
	private static final String[][] SIGN_BUTTONS = { { "agree", "同意" }, { "oppose", "反对" }, { "abandon", "弃权" }, { "flowImage", "流程图" },
			{ "approvalHistory", "审批历史" } };
	/** 查看实例（无表单）时的按钮。 */
	private static final String[][] INST_BUTTONS = { { "flowImage", "流程图" }, { "approvalHistory", "审批历史" }, { "print", "打印" } };
	/** 只用于查看的按钮，任务挂起时仍可用。 */
	private static final String[] VIEW_BUTTONS = { "flowImage", "approvalHistory", "print", "close" };

	/** 任务办理页的按钮：节点配置的，未配置时按节点类型取默认。 */
	public static List<Button> getButton(User user, DataObjectModel dataObject, BpmTaskPo task, IBpmNodeDefine node, List<String> groupIds) {
		// user, dataObject, task and groupIds are not consulted. A null node gets the ordinary
		// task defaults.
		return buttons(node, node != null && NodeType.SIGNTASK.equals(node.getType()) ? SIGN_BUTTONS : TASK_BUTTONS);
	}

	/** 任务挂起时只留查看类按钮。 */
	public static void authDefFilterButton(List<Button> buttons, BpmTaskPo task) {
		if (task != null && BpmTaskPo.SUSPEND.equals(task.getSuspendState())) {
			// This edits the given list in place, so the list must be modifiable. On a suspended
			// task, only aliases in VIEW_BUTTONS survive.
			buttons.removeIf(button -> !java.util.Arrays.asList(VIEW_BUTTONS).contains(button.getAlias()));
		}
	}

	/** 实例的查看按钮。 */
	public static List<Button> getInstButton(IBpmProcInst inst, boolean isMobile) {
		// inst and isMobile are not consulted, so every instance gets the same three buttons.
		return buttons(null, INST_BUTTONS);
	}

	/** 启动页的按钮（节点为开始事件）。 */
	public static List<Button> getButtons(IBpmNodeDefine node) {
		return buttons(node, START_BUTTONS);
	}

	/** 打开草稿时的按钮：另加“删除草稿”。 */
	public static void handDarfButton(List<Button> buttons) {
		// Adding only when absent means repeated calls leave a single remove-draft button.
		for (Button button : buttons) {
			if ("removeDraft".equals(button.getAlias())) {
				return;
			}
		}
		buttons.add(new Button("removeDraft", "删除草稿"));
	}

	/**
	 * Configured buttons replace the defaults rather than merging with them. An empty configured
	 * list falls back to the defaults. New Button objects are built, so edits to the result leave
	 * the node's buttons alone.
	 */
	static List<Button> buttons(IBpmNodeDefine node, String[][] defaults) {
		List<Button> list = new ArrayList<Button>();
		if (node != null && node.getButtons() != null && !node.getButtons().isEmpty()) {
			for (Button button : node.getButtons()) {
				list.add(new Button(button.getAlias(), button.getName()));
			}
			return list;
		}
		for (String[] button : defaults) {
			list.add(new Button(button[0], button[1]));
		}
		return list;
	}
}
