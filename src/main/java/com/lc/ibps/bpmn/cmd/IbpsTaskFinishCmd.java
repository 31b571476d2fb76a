/*
 * Holds the inputs of a task-handling request as plain bean properties on top of BaseActionCmd,
 * with no logic of its own. Among the code shown, only BpmRuntime.recordApproval reads a field
 * from it: it checks the command's type and then copies opinionIdentity.
 */
package com.lc.ibps.bpmn.cmd;

/**
 * 办理任务的命令：单个任务（taskId）或批量（taskIds，逗号分隔）。
 */
public class IbpsTaskFinishCmd extends BaseActionCmd {
	private static final long serialVersionUID = 1L;

	/**
	 * Neither taskId nor taskIds is validated here, and each getter returns whatever was last set,
	 * including null.
	 */
	private String taskId;
	private String taskIds;
	private String actionAlias;
	/**
	 * Primitive flags default to false when no setter is called, so a freshly built command has
	 * superUser and skipFormValidation both off.
	 */
	private boolean superUser;
	private String triggerMultiInstance;
	private String triggerUsers;
	private String backHandMode;
	private String directHandlerSign;
	private boolean skipFormValidation;
	private String approvalOpinion;
	/**
	 * BpmRuntime.recordApproval copies this value onto the approval record it completes. For any
	 * other ActionCmd type, that record's opinionIdentity stays unset.
	 */
	private String opinionIdentity;

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getTaskIds() {
		return taskIds;
	}

	public void setTaskIds(String taskIds) {
		this.taskIds = taskIds;
	}

	public String getActionAlias() {
		return actionAlias;
	}

	public void setActionAlias(String actionAlias) {
		this.actionAlias = actionAlias;
	}

	public boolean isSuperUser() {
		return superUser;
	}

	public void setSuperUser(boolean superUser) {
		this.superUser = superUser;
	}

	public String getTriggerMultiInstance() {
		return triggerMultiInstance;
	}

	public void setTriggerMultiInstance(String triggerMultiInstance) {
		this.triggerMultiInstance = triggerMultiInstance;
	}

	public String getTriggerUsers() {
		return triggerUsers;
	}

	public void setTriggerUsers(String triggerUsers) {
		this.triggerUsers = triggerUsers;
	}

	public String getBackHandMode() {
		return backHandMode;
	}

	public void setBackHandMode(String backHandMode) {
		this.backHandMode = backHandMode;
	}

	public String getDirectHandlerSign() {
		return directHandlerSign;
	}

	public void setDirectHandlerSign(String directHandlerSign) {
		this.directHandlerSign = directHandlerSign;
	}

	public boolean isSkipFormValidation() {
		return skipFormValidation;
	}

	public void setSkipFormValidation(boolean skipFormValidation) {
		this.skipFormValidation = skipFormValidation;
	}

	public String getApprovalOpinion() {
		return approvalOpinion;
	}

	public void setApprovalOpinion(String approvalOpinion) {
		this.approvalOpinion = approvalOpinion;
	}

	public String getOpinionIdentity() {
		return opinionIdentity;
	}

	public void setOpinionIdentity(String opinionIdentity) {
		this.opinionIdentity = opinionIdentity;
	}
}
