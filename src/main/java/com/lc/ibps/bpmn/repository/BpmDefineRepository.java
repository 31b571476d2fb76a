/*
 * Reads process definitions from BPM_DEFINE by definition key, by engine definition ID, or by a
 * list of IDs. Picking the version for a key prefers the main version, then the highest version
 * number, and the call-activity lookup reuses that choice.
 */
package com.lc.ibps.bpmn.repository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;

/**
 * 流程定义 仓库（表 BPM_DEFINE）。
 */
@Repository
public class BpmDefineRepository extends AbstractRepository<BpmDefinePo> {
	public BpmDefineRepository() {
		super(BpmDefinePo.class, "BPM_DEFINE");
	}

	/** 该 key 的主版本，没有主版本时取最高版本。 */
	public BpmDefinePo getMainByDefKey(String defKey) {
		// Rows with IS_MAIN_ = 'Y' sort first, then higher versions. For versions 1 (main), 2 and
		// 3, version 1 comes first; with no main version, version 3 comes first.
		return getBy("DEF_KEY_ = ? ORDER BY CASE WHEN IS_MAIN_ = 'Y' THEN 0 ELSE 1 END, VERSION_ DESC", defKey);
	}

	public BpmDefinePo getByBpmnDefId(String bpmnDefId) {
		return getBy("BPMN_DEF_ID_ = ?", bpmnDefId);
	}

	/** 定义ID → 定义（图标等展示信息）。 */
	public Map<String, BpmDefinePo> findBpmDefineMessageByIds(List<String> defIds) {
		Map<String, BpmDefinePo> map = new HashMap<String, BpmDefinePo>();
		// IDs with no BPM_DEFINE row get no map entry, so a lookup for them returns null.
		for (BpmDefinePo define : findByIds(defIds)) {
			map.put(define.getId(), define);
		}
		return map;
	}

	/** 外部子流程节点调用的流程定义（被调用 key 的主版本）。 */
	public BpmDefinePo getCallActByDefKey(String flowKey, String parentDefId, String nodeId, String version, boolean fromCache) {
		return getMainByDefKey(flowKey);
	}
}
