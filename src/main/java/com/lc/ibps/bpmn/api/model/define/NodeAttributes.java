/*
 * Serializable per-node settings, held as plain fields with getters and setters; only the jump
 * type has a default and a null guard.
 */
package com.lc.ibps.bpmn.api.model.define;

import java.io.Serializable;

/**
 * 节点设置：跳转方式（common 普通、select 选择路径、free 自由跳转）、隐藏路径与意见、是否可上传附件、
 * 驳回方式与驳回范围。
 */
public class NodeAttributes implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The jump type starts as "common", and setJumpType turns null back into "common", so
	 * getJumpType never returns null.
	 */
	private String jumpType = "common";
	private boolean hidePath;
	private boolean hideOpinion;
	/**
	 * The upload flag and both reject settings are plain strings with no default, so they stay
	 * null until they are set.
	 */
	private String uploadFileOrNot;
	private String rejectType;
	private String rejectSection;

	public String getJumpType() {
		return jumpType;
	}

	public void setJumpType(String jumpType) {
		// Only null falls back to "common"; any other string, including one that is not among the
		// three listed types, is kept as given.
		this.jumpType = jumpType == null ? "common" : jumpType;
	}

	public boolean isHidePath() {
		return hidePath;
	}

	public void setHidePath(boolean hidePath) {
		this.hidePath = hidePath;
	}

	public boolean isHideOpinion() {
		return hideOpinion;
	}

	public void setHideOpinion(boolean hideOpinion) {
		this.hideOpinion = hideOpinion;
	}

	public String getUploadFileOrNot() {
		return uploadFileOrNot;
	}

	public void setUploadFileOrNot(String uploadFileOrNot) {
		this.uploadFileOrNot = uploadFileOrNot;
	}

	public String getRejectType() {
		return rejectType;
	}

	public void setRejectType(String rejectType) {
		this.rejectType = rejectType;
	}

	public String getRejectSection() {
		return rejectSection;
	}

	public void setRejectSection(String rejectSection) {
		this.rejectSection = rejectSection;
	}
}
