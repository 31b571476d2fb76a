/*
 * Holds a request to preview the path before a start. It names either a definition, or a task
 * whose node has a trigger process configured, chosen by action name and alias, plus form data.
 */
package com.lc.ibps.bpmn.vo;

/**
 * 启动前的路径预览请求：按定义，或按任务所在节点配置的触发流程。
 */
public class PreStartVo {
	private String defId;
	/**
	 * Used for the trigger case, together with actionName and actionAlias.
	 */
	private String taskId;
	private String actionName;
	private String actionAlias;
	private String data;

	public String getDefId() {
		return defId;
	}

	public void setDefId(String defId) {
		this.defId = defId;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public String getActionAlias() {
		return actionAlias;
	}

	public void setActionAlias(String actionAlias) {
		this.actionAlias = actionAlias;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
