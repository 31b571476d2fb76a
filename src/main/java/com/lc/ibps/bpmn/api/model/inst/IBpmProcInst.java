/*
 * Read-only view of a process instance: its own ID, business key, engine instance ID, the
 * definition ID and key, the parent instance, status, desktop and mobile form URLs, business data
 * and further string attributes.
 */
package com.lc.ibps.bpmn.api.model.inst;

/**
 * 流程实例。
 */
public interface IBpmProcInst {
	String getId();

	String getBizKey();

	String getBpmnInstId();

	String getProcDefId();

	String getProcDefKey();

	String getParentInstId();

	String getStatus();

	String getSqwjId();

	String getDisplayFormType();

	String getFormUrl();

	String getFormUrlMobile();

	String getFormUrlInst();

	String getFormUrlInstMobile();

	String getWbdh();

	String getSsxxbm();

	String getBizData();

	String getSysAlias();
}
