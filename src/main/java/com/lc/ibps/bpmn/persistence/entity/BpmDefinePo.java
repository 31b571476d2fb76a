/*
 * Process definition that uses the inherited id as its definition ID, so getDefId and setDefId
 * read and write the base entity's field rather than a field of their own. Besides key, name,
 * status, version and the main-version flag, it keeps the engine-side definition and deployment
 * IDs, the system alias and the display icon settings. getBpmDefineExtPo builds a small extension
 * object from the alias on each call.
 */
package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import java.util.Date;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lc.ibps.bpmn.api.model.define.IBpmDefine;

/**
 * 流程定义（表 BPM_DEFINE）：id 即定义ID；bpmnDefId 为部署到 Activiti 后的定义ID；isMain 为 Y 的是该 key 的主版本；status 为 deploy 或 suspend。
 */
public class BpmDefinePo extends AbstractPo implements IBpmDefine {
	private static final long serialVersionUID = 1L;

	private String defKey;
	private String name;
	private String status;
	private Integer version;
	private String isMain;
	private String bpmnDefId;
	private String bpmnDeployId;
	private String sysAlias;
	private String icon;
	private String iconBgColor;
	private Date createTime;

	@Override
	public String getDefId() {
		return id;
	}

	public void setDefId(String defId) {
		// Writes the inherited id field, so the definition ID and that id are always one value.
		// Changing either one changes both.
		this.id = defId;
	}

	/**
	 * Excluded from JSON, so serializing a definition adds no derived ext property. Each call
	 * returns a new object, so edits made to it never reach sysAlias.
	 */
	@JsonIgnore
	public BpmDefineExtPo getBpmDefineExtPo() {
		BpmDefineExtPo ext = new BpmDefineExtPo();
		ext.setSysAlias(sysAlias);
		return ext;
	}

	@Override
	public String getDefKey() {
		return defKey;
	}

	public void setDefKey(String defKey) {
		this.defKey = defKey;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public String getIsMain() {
		return isMain;
	}

	public void setIsMain(String isMain) {
		this.isMain = isMain;
	}

	public String getBpmnDefId() {
		return bpmnDefId;
	}

	public void setBpmnDefId(String bpmnDefId) {
		this.bpmnDefId = bpmnDefId;
	}

	public String getBpmnDeployId() {
		return bpmnDeployId;
	}

	public void setBpmnDeployId(String bpmnDeployId) {
		this.bpmnDeployId = bpmnDeployId;
	}

	public String getSysAlias() {
		return sysAlias;
	}

	public void setSysAlias(String sysAlias) {
		this.sysAlias = sysAlias;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getIconBgColor() {
		return iconBgColor;
	}

	public void setIconBgColor(String iconBgColor) {
		this.iconBgColor = iconBgColor;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
