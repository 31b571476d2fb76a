package com.lc.ibps.api.form.vo;

import java.util.Map;

/**
 * 替身（stubs）：替代表单服务的取表单权限参数：表单来源、用户ID、表单KEY，
 * 以及定位权限配置的键（flowKey 流程KEY、nodeId 节点ID、parentFlowKey 父流程KEY）。
 */
public class FormPermissionVo {
	private String formSource;
	private String userId;
	private String formKey;
	private Map<String, String> rightsMap;

	public FormPermissionVo() {
	}

	public FormPermissionVo(String formSource, String userId, String formKey, Map<String, String> rightsMap) {
		this.formSource = formSource;
		this.userId = userId;
		this.formKey = formKey;
		this.rightsMap = rightsMap;
	}

	public String getFormSource() {
		return formSource;
	}

	public void setFormSource(String formSource) {
		this.formSource = formSource;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getFormKey() {
		return formKey;
	}

	public void setFormKey(String formKey) {
		this.formKey = formKey;
	}

	public Map<String, String> getRightsMap() {
		return rightsMap;
	}

	public void setRightsMap(Map<String, String> rightsMap) {
		this.rightsMap = rightsMap;
	}
}
