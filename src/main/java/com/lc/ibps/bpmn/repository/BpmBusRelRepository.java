/*
 * Repository for links between process instances and business data in BPM_BUS_REL. Its one extra
 * query returns every link for a given instance, oldest first by creation time.
 */
package com.lc.ibps.bpmn.repository;

import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmBusRelPo;

/**
 * 实例与业务数据的关联 仓库（表 BPM_BUS_REL）。
 */
@Repository
public class BpmBusRelRepository extends AbstractRepository<BpmBusRelPo> {
	public BpmBusRelRepository() {
		super(BpmBusRelPo.class, "BPM_BUS_REL");
	}

	public List<BpmBusRelPo> getByInst(String procInstId) {
		return findBy("PROC_INST_ID_ = ? ORDER BY CREATE_TIME_", procInstId);
	}
}
