/*
 * Parses node-executor JSON into a map from node id to identities, and recomputes a task's
 * executors from its node's current settings, optionally expanded to single users.
 */
package com.lc.ibps.bpmn.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.identity.BpmIdentityExtractService;
import com.lc.ibps.bpmn.api.model.identity.DefaultBpmIdentity;
import com.lc.ibps.bpmn.api.service.BpmIdentityService;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;

/**
 * 流程执行人工具。
 */
public class BpmIdentityUtil {
	/**
	 * 解析指定的节点执行人：[{"nodeId":…,"jumpType":…,"executors":[{"id":…,"name":…,"type":…}]}]，
	 * 得到节点ID → 执行人；类型缺省为 employee。
	 */
	@SuppressWarnings("rawtypes")
	public static Map<String, List<BpmIdentity>> getBpmIdentity(String nodeUsers) {
		// The LinkedHashMap keeps JSON order. Blank input gives an empty map without parsing.
		Map<String, List<BpmIdentity>> map = new LinkedHashMap<String, List<BpmIdentity>>();
		if (StringUtil.isBlank(nodeUsers)) {
			return map;
		}
		for (Map node : JacksonUtil.getDTOList(nodeUsers, Map.class)) {
			Object nodeId = node.get("nodeId");
			Object executors = node.get("executors");
			// Entries without a nodeId or whose executors is not a list are skipped, and jumpType
			// is ignored. A repeated nodeId replaces the earlier entry.
			if (nodeId == null || !(executors instanceof List)) {
				continue;
			}
			List<BpmIdentity> identities = new ArrayList<BpmIdentity>();
			for (Object item : (List) executors) {
				Map executor = (Map) item;
				Object type = executor.get("type");
				// The id goes through String.valueOf, so numeric ids become their text. The name
				// must be a string or null for the cast.
				identities.add(new DefaultBpmIdentity(String.valueOf(executor.get("id")), (String) executor.get("name"),
						type == null ? BpmIdentity.TYPE_EMPLOYEE : type.toString()));
			}
			map.put(nodeId.toString(), identities);
		}
		return map;
	}

	/**
	 * 按节点当前的配置重新计算任务的执行人；forcedExtraction 为是时把参与者展开为用户。
	 */
	public static List<BpmIdentity> calcBpmIdentities(boolean forcedExtraction, BpmTaskPo task) {
		BpmIdentityService identityService = AppUtil.getBean(BpmIdentityService.class);
		// The variable map supplies the start user passed to the lookup below.
		Map<String, Object> vars = identityService.createVariableMap(task.getProcInstId());
		List<BpmIdentity> identities = identityService.findByDefIdNodeIdData(vars, (String) vars.get("startUser"), task.getProcDefId(), task.getProcInstId(),
				task.getNodeId(), false, false);
		if (!forcedExtraction) {
			return identities;
		}
		List<BpmIdentity> users = new ArrayList<BpmIdentity>();
		// Every extracted user becomes an employee identity, whatever the type of identity it came
		// from.
		for (Map<String, String> user : AppUtil.getBean(BpmIdentityExtractService.class).extractUser(identities)) {
			users.add(new DefaultBpmIdentity(user.get("id"), user.get("name"), BpmIdentity.TYPE_EMPLOYEE));
		}
		return users;
	}
}
