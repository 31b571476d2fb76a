/*
 * One node of an attachment tree for a process instance: category nodes are parents, and
 * attachment nodes hang below them through parentId and children. The class only holds the links.
 * It neither builds the tree nor keeps parentId consistent with children.
 */
package com.lc.ibps.bpmn.persistence.model;

import java.util.List;

/**
 * 实例附件树节点：附件分类为上级节点，附件为其下级。
 */
public class FmAttachmentTreeVo {
	private String id;
	private String parentId;
	private String name;
	private String attachmentId;
	/**
	 * Ordering number; BpmInstAttachmentRepository.findTreeData sorts rows by SN_ within each
	 * category.
	 */
	private Short sn;
	/**
	 * Null until set; setChildren stores the given list itself, so later changes to that list show
	 * up here.
	 */
	private List<FmAttachmentTreeVo> children;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAttachmentId() {
		return attachmentId;
	}

	public void setAttachmentId(String attachmentId) {
		this.attachmentId = attachmentId;
	}

	public Short getSn() {
		return sn;
	}

	public void setSn(Short sn) {
		this.sn = sn;
	}

	public List<FmAttachmentTreeVo> getChildren() {
		return children;
	}

	public void setChildren(List<FmAttachmentTreeVo> children) {
		this.children = children;
	}
}
