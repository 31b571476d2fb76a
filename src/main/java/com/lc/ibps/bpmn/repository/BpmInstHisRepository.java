/*
 * Repository for finished process instances in BPM_INST_HIS, used by BpmInstRepository as the
 * fallback when a running instance is not found.
 */
package com.lc.ibps.bpmn.repository;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmInstHisPo;

/**
 * 已结束的流程实例 仓库（表 BPM_INST_HIS）。
 */
@Repository
public class BpmInstHisRepository extends AbstractRepository<BpmInstHisPo> {
	public BpmInstHisRepository() {
		super(BpmInstHisPo.class, "BPM_INST_HIS");
	}

	/**
	 * Package-private; BpmInstRepository passes the same condition and arguments it used on
	 * BPM_INST, so both tables are searched the same way, newest first.
	 */
	BpmInstHisPo getByBizKey(String where, Object[] args) {
		return getBy(where + " ORDER BY CREATE_TIME_ DESC", args);
	}
}
