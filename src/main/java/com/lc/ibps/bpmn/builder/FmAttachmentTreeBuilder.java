/*
 * Turns a flat list of instance attachments into display nodes, either as a two-level tree grouped
 * by category or as a flat mobile list. Both methods create new view objects and leave the input
 * untouched. An empty list gives an empty result, while a null list throws NullPointerException at
 * the loop.
 */
package com.lc.ibps.bpmn.builder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lc.ibps.bpmn.persistence.entity.BpmInstAttachmentPo;
import com.lc.ibps.bpmn.persistence.model.FmAttachmentTreeVo;

/**
 * 实例附件树：每个附件分类一个上级节点，附件按序号挂在其下；无分类的归入“其他”。
 */
public class FmAttachmentTreeBuilder {
	public static final String NO_TYPE = "其他";

	public static List<FmAttachmentTreeVo> build(List<BpmInstAttachmentPo> list) {
		// A LinkedHashMap keeps categories in the order each one first appears in the input, so
		// the output order follows the input list rather than being sorted.
		Map<String, FmAttachmentTreeVo> types = new LinkedHashMap<String, FmAttachmentTreeVo>();
		for (BpmInstAttachmentPo po : list) {
			// Only a null type name goes to NO_TYPE; an empty name stays a category of its own.
			String typeName = po.getTypeName() == null ? NO_TYPE : po.getTypeName();
			FmAttachmentTreeVo type = types.get(typeName);
			if (type == null) {
				type = new FmAttachmentTreeVo();
				// The category name doubles as the parent node's ID, so every child's parentId is
				// that name; for example, two attachments of type "A" share one parent with id
				// "A".
				type.setId(typeName);
				type.setName(typeName);
				type.setChildren(new ArrayList<FmAttachmentTreeVo>());
				types.put(typeName, type);
			}
			FmAttachmentTreeVo node = new FmAttachmentTreeVo();
			node.setId(po.getId());
			node.setParentId(type.getId());
			// The attachment ID is used as the display name as well as the attachment ID.
			node.setName(po.getAttachmentId());
			node.setAttachmentId(po.getAttachmentId());
			// Children stay in input order; sn is copied over but not used for sorting here.
			node.setSn(po.getSn());
			type.getChildren().add(node);
		}
		// The values are copied into a new ArrayList, so the caller gets a plain list of parents
		// in first-seen order.
		return new ArrayList<FmAttachmentTreeVo>(types.values());
	}

	/** 移动端：不分级，每个附件一个节点，名称前加分类。 */
	public static List<FmAttachmentTreeVo> buildMobile(List<BpmInstAttachmentPo> list) {
		List<FmAttachmentTreeVo> nodes = new ArrayList<FmAttachmentTreeVo>();
		for (BpmInstAttachmentPo po : list) {
			FmAttachmentTreeVo node = new FmAttachmentTreeVo();
			node.setId(po.getId());
			// Category and attachment ID are joined with "-", so an attachment "x1" with no type
			// gets the name "其他-x1"; no parentId is set on these nodes.
			node.setName((po.getTypeName() == null ? NO_TYPE : po.getTypeName()) + "-" + po.getAttachmentId());
			node.setAttachmentId(po.getAttachmentId());
			node.setSn(po.getSn());
			nodes.add(node);
		}
		return nodes;
	}
}
