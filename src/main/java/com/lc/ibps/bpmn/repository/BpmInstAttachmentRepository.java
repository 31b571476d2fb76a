/*
 * Reads and deletes process instance attachments in BPM_INST_ATTACHMENT. findTreeData returns rows
 * already sorted for grouping into a category tree, and the delete removes only unsealed rows.
 */
package com.lc.ibps.bpmn.repository;

import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmInstAttachmentPo;

/**
 * 流程实例附件 仓库（表 BPM_INST_ATTACHMENT）。
 */
@Repository
public class BpmInstAttachmentRepository extends AbstractRepository<BpmInstAttachmentPo> {
	public BpmInstAttachmentRepository() {
		super(BpmInstAttachmentPo.class, "BPM_INST_ATTACHMENT");
	}

	/** 实例的全部附件，按分类、序号排列。 */
	public List<BpmInstAttachmentPo> findTreeData(String instId) {
		// NULLS LAST places attachments without a category after all categorised ones, then orders
		// by SN_ and creation time within each group.
		return findBy("INST_ID_ = ? ORDER BY TYPE_NAME_ NULLS LAST, SN_, CREATE_TIME_", instId);
	}

	public void deleteNoSealByInstId(String instId) {
		// Only rows whose SEAL_ is exactly 'N' are deleted; rows with another value or a null
		// SEAL_ are kept, since NULL = 'N' is not true in SQL.
		jdbcTemplate.update("DELETE FROM BPM_INST_ATTACHMENT WHERE INST_ID_ = ? AND SEAL_ = 'N'", instId);
	}
}
