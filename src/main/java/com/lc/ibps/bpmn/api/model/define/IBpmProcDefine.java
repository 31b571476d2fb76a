/*
 * Parsed process model that pairs a definition's ID, key and name with its extension settings and
 * its node list.
 */
package com.lc.ibps.bpmn.api.model.define;

import java.util.List;

import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;

/**
 * 由流程定义 XML 解析得到的流程模型：扩展定义与全部节点。
 */
public interface IBpmProcDefine<T extends IBpmProcExtendDefine> {
	String getDefId();

	String getProcDefineKey();

	String getName();

	/**
	 * The type parameter lets an implementation return its own extension type here without a cast.
	 */
	T getBpmProcExtendDefine();

	List<IBpmNodeDefine> getBpmNodeDefineList();
}
