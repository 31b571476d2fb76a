/*
 * Domain service for instance attachments. It replaces the unsealed attachments of each instance
 * with the submitted ones and stamps one note on every one of them.
 */
package com.lc.ibps.bpmn.domain;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmInstAttachmentPo;
import com.lc.ibps.bpmn.repository.BpmInstAttachmentRepository;

/**
 * 流程实例附件 领域对象。
 */
@Service
public class BpmInstAttachment extends AbstractDomain<BpmInstAttachmentPo> {
	@Resource
	private BpmInstAttachmentRepository bpmInstAttachmentRepository;

	@Override
	protected AbstractRepository<BpmInstAttachmentPo> getRepository() {
		return bpmInstAttachmentRepository;
	}

	/** 以提交的附件替换各实例未封存的附件，说明记在每条附件上。 */
	public void updateNoSeal(String note, List<BpmInstAttachmentPo> pos) {
		// Deleting once for each distinct instance, before any insert, keeps the new attachments
		// of an instance from being deleted by a later entry. An empty list changes nothing.
		for (String instId : pos.stream().map(BpmInstAttachmentPo::getInstId).distinct().collect(Collectors.toList())) {
			bpmInstAttachmentRepository.deleteNoSealByInstId(instId);
		}
		for (BpmInstAttachmentPo po : pos) {
			// The same note is set on every attachment, overwriting any note the submitted object
			// already carried.
			po.setNote(note);
			create(po);
		}
	}
}
