/*
 * Maps each node status of a process diagram to a hex color and offers the table in two forms: a
 * list of key, label and color records for a legend, and a lookup of one status key. Both walk the
 * same static map, so the order in which the static block fills it is also the legend's order.
 */
package com.lc.ibps.bpmn.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.model.image.BpmProcessStatusColor;

/**
 * 流程图中各节点状态的颜色。
 */
public class FlowStatusColorUtil {
	/**
	 * LinkedHashMap keeps insertion order, so the legend list runs from PENDING to MANUAL_END
	 * exactly as put below; the map is filled once in the static block and only read afterwards.
	 */
	private static final Map<NodeStatus, String> COLORS = new LinkedHashMap<NodeStatus, String>();

	static {
		COLORS.put(NodeStatus.PENDING, "#ff0000");
		COLORS.put(NodeStatus.AGREE, "#00cc00");
		COLORS.put(NodeStatus.SKIP, "#99cc99");
		COLORS.put(NodeStatus.OPPOSE, "#0000ff");
		COLORS.put(NodeStatus.ABANDON, "#999999");
		// REJECT, REJECT_TO_START and REJECT_TO_PREVIOUS all share one color, so a diagram cannot
		// tell these three apart by color.
		COLORS.put(NodeStatus.REJECT, "#ff9900");
		COLORS.put(NodeStatus.REJECT_TO_START, "#ff9900");
		COLORS.put(NodeStatus.REJECT_TO_PREVIOUS, "#ff9900");
		COLORS.put(NodeStatus.REVOKE, "#cc6600");
		COLORS.put(NodeStatus.MANUAL_END, "#333333");
	}

	public static List<BpmProcessStatusColor> getProcessStatusColorList() {
		List<BpmProcessStatusColor> list = new ArrayList<BpmProcessStatusColor>();
		for (Map.Entry<NodeStatus, String> color : COLORS.entrySet()) {
			BpmProcessStatusColor statusColor = new BpmProcessStatusColor();
			statusColor.setKey(color.getKey().getKey());
			statusColor.setName(color.getKey().getLabel());
			statusColor.setColor(color.getValue());
			list.add(statusColor);
		}
		return list;
	}

	/** 状态键对应的颜色；未知状态为 null。 */
	public static String getColor(String status) {
		for (Map.Entry<NodeStatus, String> color : COLORS.entrySet()) {
			// The stored key's equals is called with the argument, so a null status matches
			// nothing and the method returns null instead of throwing.
			if (color.getKey().getKey().equals(status)) {
				return color.getValue();
			}
		}
		return null;
	}
}
