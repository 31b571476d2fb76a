/*
 * Looks up process definitions by ID or key, reads variable definitions at process and node level
 * from the parsed definition, and deploys a stored definition through the runtime.
 */
package com.lc.ibps.bpmn.service.impl;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.define.IBpmDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmVariableDefine;
import com.lc.ibps.bpmn.api.model.node.BaseBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.service.BpmDefineService;
import com.lc.ibps.bpmn.core.engine.BpmRuntime;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;

/**
 * 流程定义服务。
 */
@Service
public class BpmDefineServiceImpl implements BpmDefineService {
	@Resource
	private BpmDefineRepository bpmDefineRepository;
	@Resource
	private IBpmDefineReader bpmDefineReader;
	@Resource
	private BpmRuntime bpmRuntime;

	@Override
	public IBpmDefine getBpmDefinitionByDefId(String defId) {
		if (StringUtil.isBlank(defId)) {
			return null;
		}
		// The ID is tried first as the primary key and then as the BPMN definition ID. A blank ID
		// returns null without querying.
		BpmDefinePo define = bpmDefineRepository.get(defId);
		return define != null ? define : bpmDefineRepository.getByBpmnDefId(defId);
	}

	@Override
	public IBpmDefine getBpmDefinitionByDefKey(String defKey) {
		return getBpmDefinitionByDefKey(defKey, true);
	}

	@Override
	public IBpmDefine getBpmDefinitionByDefKey(String defKey, boolean fromCache) {
		// Returns the main definition for the key, or null for a blank key.
		return StringUtil.isBlank(defKey) ? null : bpmDefineRepository.getMainByDefKey(defKey);
	}

	@Override
	public List<IBpmVariableDefine> getVariableDefs(String defId) {
		BpmProcExtendDefine ext = bpmDefineReader.<BpmProcExtendDefine>getBpmProcDefine(defId).getBpmProcExtendDefine();
		// A missing variable list is returned as a new empty list, so callers can iterate without
		// a null check.
		return ext.getVariableList() == null ? new ArrayList<IBpmVariableDefine>() : ext.getVariableList();
	}

	@Override
	public List<IBpmVariableDefine> getVariableDefs(String defId, String nodeId) {
		IBpmNodeDefine node = bpmDefineReader.getNode(defId, nodeId);
		// Only node types that extend BaseBpmNodeDefine carry variables. Any other node, including
		// a null one, yields an empty list.
		return node instanceof BaseBpmNodeDefine ? ((BaseBpmNodeDefine) node).getVariableList() : new ArrayList<IBpmVariableDefine>();
	}

	@Override
	public String deploy(String defId) {
		return bpmRuntime.deploy(bpmDefineRepository.get(defId));
	}
}
