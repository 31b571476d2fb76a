/*
 * Gives access to the process-level settings object for a process definition.
 */
package com.lc.ibps.bpmn.api.model.define;

/**
 * 流程的扩展定义（流程级设置）。
 */
public interface IBpmProcExtendDefine {
	BpmDefineAttributes getExtendAttributes();
}
