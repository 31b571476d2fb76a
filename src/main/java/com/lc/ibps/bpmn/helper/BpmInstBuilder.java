/*
 * Fills in the creator's display name on each listed instance that has a non-blank creator id.
 */
package com.lc.ibps.bpmn.helper;

import java.util.List;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.core.engine.BpmRuntime;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;

/**
 * 流程实例的补充信息：发起人姓名。
 */
public class BpmInstBuilder {
	public static void build(List<BpmInstPo> list) {
		// A null list is a no-op.
		if (list == null) {
			return;
		}
		// BpmRuntime is looked up from the context once per call and reused for every item.
		BpmRuntime runtime = AppUtil.getBean(BpmRuntime.class);
		for (BpmInstPo inst : list) {
			if (StringUtil.isNotBlank(inst.getCreateBy())) {
				inst.setCreator(runtime.userName(inst.getCreateBy()));
			}
		}
	}
}
