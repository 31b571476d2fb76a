/*
 * Loads the business data bound to a process definition through the form service. A running
 * instance's data is keyed by its business key; before start, data is loaded for the definition
 * alone.
 */
package com.lc.ibps.bpmn.service.impl;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.ProcBoDefine;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.form.api.IBoInstanceService;

/**
 * 流程业务数据服务：按流程定义绑定的业务对象，从表单服务取实例的业务数据（数据主键即实例的业务主键），
 * 或启动前的空数据。流程未绑定业务对象或业务对象不保存（none）时为 null。
 */
@Service
public class BpmBoServiceImpl implements BpmBoService {
	@Resource
	private IBpmDefineReader bpmDefineReader;
	@Resource
	private IBoInstanceService boInstanceService;

	@Override
	public DataObjectModel getDataObjectModelByInst(IBpmProcInst inst) {
		return getDataObject(inst.getProcDefId(), inst.getBizKey());
	}

	@Override
	public DataObjectModel getDataObjectModelByDefId(String defId) {
		return getDataObject(defId, null);
	}

	private DataObjectModel getDataObject(String defId, String dataId) {
		ProcBoDefine boDefine = bpmDefineReader.<BpmProcExtendDefine>getBpmProcDefine(defId).getBpmProcExtendDefine().getBoDefine();
		if (boDefine == null || "none".equals(boDefine.getSaveType())) {
			return null;
		}
		// The save type, business object key and version from the definition select the data.
		// dataId is null on the definition-only path.
		APIResult<DataObjectModel> result = boInstanceService.getDataObject(boDefine.getSaveType(), dataId, boDefine.getKey(), boDefine.getVersion());
		// A failed call becomes an exception carrying the service's state and cause, instead of
		// returning null.
		if (!result.isSuccess()) {
			throw new NotRequiredI18nException(result.getState(), result.getCause());
		}
		return result.getData();
	}
}
