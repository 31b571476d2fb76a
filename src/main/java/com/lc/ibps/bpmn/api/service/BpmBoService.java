package com.lc.ibps.bpmn.api.service;

import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;

/**
 * 流程业务数据服务。
 */
public interface BpmBoService {
	/** 实例的业务数据。 */
	DataObjectModel getDataObjectModelByInst(IBpmProcInst inst);

	/** 流程业务对象的空数据（启动前）。 */
	DataObjectModel getDataObjectModelByDefId(String defId);
}
