package com.lc.ibps.bpmn.api.service;

import java.util.Map;

import com.lc.ibps.bpmn.api.model.image.FlowImageStyle;

/**
 * 实例节点状态服务。
 */
public interface BpmProcStatusService {
	/** 节点ID → 样式（状态及颜色）。 */
	Map<String, FlowImageStyle> getProcInstStatus(String instId);
}
