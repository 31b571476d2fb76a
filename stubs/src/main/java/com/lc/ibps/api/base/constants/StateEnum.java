package com.lc.ibps.api.base.constants;

/**
 * 替身（stubs）：替代平台框架的状态码枚举，只含本服务用到的状态。
 * 带 %s 的文本由调用方作为 String.format 模板使用。
 */
public enum StateEnum {
	SUCCESS(200, "成功"),
	WARN(300, "警告"),
	ERROR_SYSTEM_RESOURCES(50001, "系统资源错误"),
	ERROR_PARTY_PARAMETER_EMPTY(60001, "参数【%s】为空"),
	ERROR_FORM_DEAL_COPY_FORM_DATA(70001, "复制表单数据出错：%s"),
	ERROR_BPMN(80000, "流程错误"),
	ERROR_BPMN_TASK(80001, "流程任务错误"),
	ERROR_BPMN_NO_TASK(80002, "任务【%s】不存在，可能已被处理"),
	ERROR_BPMN_LOCKED_TASK(80003, "任务已被他人锁定"),
	ERROR_BPMN_SUSPEND_TASK(80004, "任务已挂起"),
	ERROR_BPMN_PERMISSION_TASK(80005, "没有处理该任务的权限"),
	ERROR_BPMN_HANDLING_TASK(80006, "任务正在处理中"),
	ERROR_BPMN_TASK_NO_USER(80007, "下一节点未设置执行人"),
	ERROR_BPMN_INSTANCE_NO_EXIST(80008, "流程实例【%s】不存在"),
	ERROR_BPMN_FORM_CONFIGURATION(80009, "流程表单配置错误"),
	ERROR_BPMN_REJECT_NO_NODE_TO_REJECT(80010, "没有可驳回的节点"),
	ERROR_BPMN_DEFINITION_ID_DOES_NOT_EXIST(80011, "流程定义ID【%s】不存在"),
	ERROR_BPMN_DEFINITION_KEY_DOES_NOT_EXIST(80012, "流程定义KEY【%s】不存在"),
	ERROR_BPMN_PARAMS_ERRORS(80013, "流程参数错误"),
	ERROR_BPMN_INSTANCE_HAS_BEEN_SUSPENDED(80014, "流程【%s】已挂起"),
	ERROR_BPMN_INST_ID_HAS_BEEN_EXISTED(80015, "流程实例【%s】已存在"),
	ERROR_BPMN_DEFINITION_EXISTING_INSTANCE(80016, "业务数据【%s】已启动过流程"),
	ERROR_BPMN_DATA_ID(80017, "业务数据ID为空"),
	ERROR_BPMN_NOT_EXISTED_KEY(80018, "流程定义【%s】不存在"),
	ERROR_BPMN_INST_APPROVED(80019, "流程审批历史错误"),
	ERROR_BPMN_INST_ID(80020, "流程实例ID为空"),
	ERROR_BPMN_INST_ID_BIZ_ID_NULL(80021, "流程实例ID或业务ID为空"),
	ERROR_BPMN_INST_TRIGGER_PROCESS_NOT_CONFIGURED(80022, "未配置触发流程"),
	ERROR_BPMN_INST_NOT_SUPPORT_CONFIGURE_MULTIPLE_TRIGGER_PROCESSES(80023, "不支持配置多个触发流程"),
	ERROR_BPMN_CARBON_COPY(80024, "流程抄送错误"),
	ERROR_BPMN_HANDLED(80025, "流程已办错误"),
	ERROR_BPM_MESSAGE_ERR(80026, "流程消息错误记录错误"),
	ILLEGAL_ACCOUNT_USER_LOGIN_INFORMATION_IS_LOST(90001, "登录信息丢失，请重新登录");

	private final int code;
	private final String text;

	StateEnum(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	public String getText() {
		return text;
	}

	public static StateEnum fromCode(int code) {
		for (StateEnum state : values()) {
			if (state.code == code) {
				return state;
			}
		}
		return null;
	}
}
