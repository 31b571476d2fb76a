package com.lc.ibps.bpmn.utils;

import java.util.ArrayList;
import java.util.List;

import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.model.image.BpmProcessStatusColor;

/**
 * 流程图中各节点状态的颜色。
 */
public class FlowStatusColorUtil {
	private static final String[][] COLORS = {
			{ NodeStatus.PENDING.getKey(), "#ff0000" }, { NodeStatus.AGREE.getKey(), "#00cc00" }, { NodeStatus.SKIP.getKey(), "#99cc99" },
			{ NodeStatus.OPPOSE.getKey(), "#0000ff" }, { NodeStatus.ABANDON.getKey(), "#999999" }, { NodeStatus.REJECT.getKey(), "#ff9900" },
			{ NodeStatus.REJECT_TO_START.getKey(), "#ff9900" }, { NodeStatus.REJECT_TO_PREVIOUS.getKey(), "#ff9900" },
			{ NodeStatus.REVOKE.getKey(), "#cc6600" }, { NodeStatus.MANUAL_END.getKey(), "#333333" } };

	public static List<BpmProcessStatusColor> getProcessStatusColorList() {
		List<BpmProcessStatusColor> list = new ArrayList<BpmProcessStatusColor>();
		for (String[] color : COLORS) {
			BpmProcessStatusColor statusColor = new BpmProcessStatusColor();
			statusColor.setKey(color[0]);
			statusColor.setName(NodeStatus.valueOf(nodeStatusName(color[0])).getLabel());
			statusColor.setColor(color[1]);
			list.add(statusColor);
		}
		return list;
	}

	/** 状态键对应的颜色；未知状态为 null。 */
	public static String getColor(String status) {
		for (String[] color : COLORS) {
			if (color[0].equals(status)) {
				return color[1];
			}
		}
		return null;
	}

	private static String nodeStatusName(String key) {
		for (NodeStatus status : NodeStatus.values()) {
			if (status.getKey().equals(key)) {
				return status.name();
			}
		}
		return null;
	}
}
