/*
 * Builds, for one instance, a map from node key to display style, holding an approval record's
 * status and the border colour FlowStatusColorUtil gives that status. A node's key keeps the
 * position of its first record, while its style comes from its last one.
 */
package com.lc.ibps.bpmn.service.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import com.lc.ibps.bpmn.api.model.image.FlowImageStyle;
import com.lc.ibps.bpmn.api.service.BpmProcStatusService;
import com.lc.ibps.bpmn.persistence.entity.BpmApprovePo;
import com.lc.ibps.bpmn.repository.BpmApproveRepository;
import com.lc.ibps.bpmn.utils.FlowStatusColorUtil;

/**
 * 实例节点状态服务：每个走过的节点取其最近一条审批记录的状态及该状态的颜色。
 */
@Service
public class BpmProcStatusServiceImpl implements BpmProcStatusService {
	@Resource
	private BpmApproveRepository bpmApproveRepository;

	@Override
	public Map<String, FlowImageStyle> getProcInstStatus(String instId) {
		Map<String, FlowImageStyle> map = new LinkedHashMap<String, FlowImageStyle>();
		// 记录按时间顺序，后来的覆盖先前的
		for (BpmApprovePo approval : bpmApproveRepository.findByInstId(instId)) {
			FlowImageStyle style = new FlowImageStyle();
			style.setStatus(approval.getStatus());
			style.setBorderColor(FlowStatusColorUtil.getColor(approval.getStatus()));
			// put overwrites, e.g. records A agree then A reject leave node A with status reject
			// and reject's colour.
			map.put(approval.getTaskKey(), style);
		}
		return map;
	}
}
