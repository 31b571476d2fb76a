/*
 * Holds a process model as plain mutable properties: the definition ID, the process key, the name,
 * the extension settings and the list of node definitions. Each property is read through the
 * IBpmProcDefine getters and filled through the matching setter.
 */
package com.lc.ibps.bpmn.model.define;

import java.util.List;

import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;

/**
 * 由流程定义 XML 解析得到的流程模型。
 */
public class DefaultBpmProcDefine implements IBpmProcDefine<BpmProcExtendDefine>, java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private String defId;
	private String procDefineKey;
	private String name;
	private BpmProcExtendDefine bpmProcExtendDefine;
	/**
	 * The setter stores the list reference as given and the getter returns that same reference.
	 * The field stays null until setBpmNodeDefineList is called.
	 */
	private List<IBpmNodeDefine> bpmNodeDefineList;

	@Override
	public String getDefId() {
		return defId;
	}

	public void setDefId(String defId) {
		this.defId = defId;
	}

	@Override
	public String getProcDefineKey() {
		return procDefineKey;
	}

	public void setProcDefineKey(String procDefineKey) {
		this.procDefineKey = procDefineKey;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public BpmProcExtendDefine getBpmProcExtendDefine() {
		return bpmProcExtendDefine;
	}

	public void setBpmProcExtendDefine(BpmProcExtendDefine bpmProcExtendDefine) {
		this.bpmProcExtendDefine = bpmProcExtendDefine;
	}

	@Override
	public List<IBpmNodeDefine> getBpmNodeDefineList() {
		return bpmNodeDefineList;
	}

	public void setBpmNodeDefineList(List<IBpmNodeDefine> bpmNodeDefineList) {
		this.bpmNodeDefineList = bpmNodeDefineList;
	}
}
