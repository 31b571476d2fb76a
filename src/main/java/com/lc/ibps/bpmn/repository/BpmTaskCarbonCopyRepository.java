/*
 * Repository for carbon-copy records in BPM_TASK_CARBON_COPY; besides the generic operations it
 * can mark one record as read.
 */
package com.lc.ibps.bpmn.repository;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskCarbonCopyPo;

/**
 * 流程抄送 仓库（表 BPM_TASK_CARBON_COPY）。
 */
@Repository
public class BpmTaskCarbonCopyRepository extends AbstractRepository<BpmTaskCarbonCopyPo> {
	public BpmTaskCarbonCopyRepository() {
		super(BpmTaskCarbonCopyPo.class, "BPM_TASK_CARBON_COPY");
	}

	public void read(String id) {
		// READ_TIME_ comes from the database clock, and calling this again overwrites it with the
		// later time.
		jdbcTemplate.update("UPDATE BPM_TASK_CARBON_COPY SET READ_ = 'Y', READ_TIME_ = CURRENT_TIMESTAMP WHERE ID_ = ?", id);
	}
}
