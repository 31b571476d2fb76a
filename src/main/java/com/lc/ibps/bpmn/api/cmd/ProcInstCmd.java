/*
 * Narrows ActionCmd for starting an instance by adding a process definition id and a flow key.
 */
package com.lc.ibps.bpmn.api.cmd;

/**
 * 启动流程实例的命令。
 */
public interface ProcInstCmd extends ActionCmd {
	String getProcDefId();

	String getFlowKey();
}
