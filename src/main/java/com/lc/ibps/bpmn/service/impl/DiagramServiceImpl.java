/*
 * Builds the diagram layout of a process definition. It loads the definition XML, reads the shape
 * bounds from it, and lists the nodes including those in subprocesses. Each node gets its XML
 * bounds when present, otherwise a box from autoLayout. The diagram's width and height are the
 * farthest right and bottom node edges plus the margin. An unknown definition id throws before
 * anything else is read.
 */
package com.lc.ibps.bpmn.service.impl;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.activiti.bpmn.model.GraphicInfo;
import org.springframework.stereotype.Service;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.def.BpmDefLayout;
import com.lc.ibps.bpmn.api.model.def.BpmNodeLayout;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.service.DiagramService;
import com.lc.ibps.bpmn.core.define.BpmDefineReaderImpl;
import com.lc.ibps.bpmn.persistence.entity.BpmDefineXmlPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmDefineXmlRepository;

/**
 * 流程图服务：节点形状取自定义 XML 的图形信息（bpmndi:BPMNShape 的 bounds）；
 * XML 没有图形信息的节点按从左到右的简单布局排列：列为离开始事件的步数，同列的节点自上而下。
 */
@Service
public class DiagramServiceImpl implements DiagramService {
	/**
	 * The margin around the diagram and the column and row pitch of the fallback layout, in the
	 * same units as the XML bounds.
	 */
	private static final double MARGIN = 40;
	private static final double COLUMN_WIDTH = 160;
	private static final double ROW_HEIGHT = 120;
	/**
	 * This is the cell size a fallback node is centred in, and also the box size of ordinary
	 * nodes.
	 */
	private static final double TASK_WIDTH = 100;
	private static final double TASK_HEIGHT = 60;

	@Resource
	private BpmDefineXmlRepository bpmDefineXmlRepository;
	@Resource
	private IBpmDefineReader bpmDefineReader;

	@Override
	public BpmDefLayout getLayoutByDefId(String defId) {
		BpmDefineXmlPo xml = bpmDefineXmlRepository.get(defId);
		if (xml == null) {
			throw new BaseException(I18nUtil.getMessage("com.lc.ibps.bpmn.core.define.BpmDefineReaderImpl.notExist", defId));
		}
		Map<String, GraphicInfo> shapes = BpmDefineReaderImpl.toBpmnModel(xml.getDefXml()).getLocationMap();
		List<IBpmNodeDefine> nodes = bpmDefineReader.findNodeWithSubProcess(defId);
		// The fallback is computed for every node, so a node without an XML shape always finds a
		// box here.
		Map<String, double[]> computed = autoLayout(nodes);
		List<BpmNodeLayout> list = new ArrayList<BpmNodeLayout>();
		double width = 0;
		double height = 0;
		for (IBpmNodeDefine node : nodes) {
			BpmNodeLayout layout = new BpmNodeLayout();
			layout.setNodeId(node.getNodeId());
			layout.setName(node.getName());
			layout.setNodeType(node.getType().getKey());
			GraphicInfo shape = shapes.get(node.getNodeId());
			// XML bounds and computed boxes can mix in one diagram. A computed box may overlap a
			// drawn one.
			double[] box = shape != null ? new double[] { shape.getX(), shape.getY(), shape.getWidth(), shape.getHeight() }
					: computed.get(node.getNodeId());
			layout.setX(box[0]);
			layout.setY(box[1]);
			layout.setWidth(box[2]);
			layout.setHeight(box[3]);
			// For example, a box at x 200 with width 100 makes the diagram at least 200 + 100 + 40
			// = 340 wide.
			width = Math.max(width, box[0] + box[2] + MARGIN);
			height = Math.max(height, box[1] + box[3] + MARGIN);
			list.add(layout);
		}
		BpmDefLayout defLayout = new BpmDefLayout();
		defLayout.setDefId(defId);
		defLayout.setName(bpmDefineReader.getBpmProcDefine(defId).getName());
		defLayout.setWidth(width);
		defLayout.setHeight(height);
		defLayout.setListLayout(list);
		return defLayout;
	}

	@Override
	public BpmDefLayout getLayoutByDefId(BpmTaskPo task, String userId) {
		// Only the task's definition id is used; userId plays no part in the layout.
		return getLayoutByDefId(task.getProcDefId());
	}

	/** 简单布局：从没有进入连线的节点（开始事件）起逐层向右，各节点得到 {x, y, 宽, 高}。 */
	private Map<String, double[]> autoLayout(List<IBpmNodeDefine> nodes) {
		// This map is in insertion order, which is breadth-first discovery order, and that order
		// sets the row order inside each column.
		Map<String, Integer> columns = new LinkedHashMap<String, Integer>();
		Deque<IBpmNodeDefine> queue = new ArrayDeque<IBpmNodeDefine>();
		for (IBpmNodeDefine node : nodes) {
			// Every node without incoming lines is a root in column 0.
			if (node.getIncomeNodeList().isEmpty()) {
				columns.put(node.getNodeId(), 0);
				queue.add(node);
			}
		}
		while (!queue.isEmpty()) {
			IBpmNodeDefine node = queue.poll();
			for (IBpmNodeDefine next : node.getOutgoingNodeList()) {
				// Breadth-first search: the first discovery fixes a node's column, so the column
				// is the fewest steps from a root, and lines looping back do not move nodes. For
				// example, in start→A→G→B with G→A, A stays in column 1.
				if (!columns.containsKey(next.getNodeId())) {
					columns.put(next.getNodeId(), columns.get(node.getNodeId()) + 1);
					queue.add(next);
				}
			}
		}
		Map<String, IBpmNodeDefine> byId = new HashMap<String, IBpmNodeDefine>();
		for (IBpmNodeDefine node : nodes) {
			byId.put(node.getNodeId(), node);
			// Nodes no root reaches, such as those in a cycle with no entry, are put in column 0
			// after the reached nodes.
			columns.putIfAbsent(node.getNodeId(), 0);
		}
		Map<Integer, Integer> rows = new HashMap<Integer, Integer>();
		Map<String, double[]> boxes = new HashMap<String, double[]>();
		for (Map.Entry<String, Integer> entry : columns.entrySet()) {
			int column = entry.getValue();
			// merge counts the nodes already placed in this column. The first node gets row 0, the
			// next row 1, and so on.
			int row = rows.merge(column, 1, Integer::sum) - 1;
			double[] size = size(byId.get(entry.getKey()).getType());
			// Smaller shapes are centred in the 100×60 cell. For example, a start event in column
			// 0, row 0 gets x = 40 + (100 − 36) / 2 = 72 and y = 40 + (60 − 36) / 2 = 52. A task
			// in column 2, row 1 gets x = 40 + 320 = 360 and y = 40 + 120 = 160.
			double x = MARGIN + column * COLUMN_WIDTH + (TASK_WIDTH - size[0]) / 2;
			double y = MARGIN + row * ROW_HEIGHT + (TASK_HEIGHT - size[1]) / 2;
			boxes.put(entry.getKey(), new double[] { x, y, size[0], size[1] });
		}
		return boxes;
	}

	private double[] size(NodeType type) {
		// Start and end events are 36×36, gateways are 40×40, and all other nodes use the full
		// cell.
		if (NodeType.START.equals(type) || NodeType.END.equals(type)) {
			return new double[] { 36, 36 };
		}
		if (type.isGateway()) {
			return new double[] { 40, 40 };
		}
		return new double[] { TASK_WIDTH, TASK_HEIGHT };
	}
}
