/*
 * Serializable holder for a process definition's extension data: process-level attributes, the
 * global form, the business object definition and the list of variable definitions.
 */
package com.lc.ibps.bpmn.model.define;

import java.util.List;

import com.lc.ibps.bpmn.api.model.define.BpmDefineAttributes;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmVariableDefine;
import com.lc.ibps.bpmn.api.model.node.IExtForm;
import com.lc.ibps.bpmn.api.model.node.ProcBoDefine;

/**
 * 流程扩展定义：流程级设置、全局表单、业务对象与流程变量。
 */
public class BpmProcExtendDefine implements IBpmProcExtendDefine, java.io.Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * These are the process-level settings.
	 */
	private BpmDefineAttributes extendAttributes;
	/**
	 * This is the form that applies to the whole process.
	 */
	private IExtForm globalForm;
	/**
	 * This is the business object definition bound to the process.
	 */
	private ProcBoDefine boDefine;
	/**
	 * These are the variable definitions. The list is stored and returned as given, with no copy.
	 */
	private List<IBpmVariableDefine> variableList;

	public BpmDefineAttributes getExtendAttributes() {
		return extendAttributes;
	}

	public void setExtendAttributes(BpmDefineAttributes extendAttributes) {
		this.extendAttributes = extendAttributes;
	}

	public IExtForm getGlobalForm() {
		return globalForm;
	}

	public void setGlobalForm(IExtForm globalForm) {
		this.globalForm = globalForm;
	}

	public ProcBoDefine getBoDefine() {
		return boDefine;
	}

	public void setBoDefine(ProcBoDefine boDefine) {
		this.boDefine = boDefine;
	}

	public List<IBpmVariableDefine> getVariableList() {
		return variableList;
	}

	public void setVariableList(List<IBpmVariableDefine> variableList) {
		this.variableList = variableList;
	}
}
