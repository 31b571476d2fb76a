/*
 * Domain service for task transfer and agency records, which can mark records as cancelled with a
 * note naming who cancelled them.
 */
package com.lc.ibps.bpmn.domain;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskChangePo;
import com.lc.ibps.bpmn.repository.BpmTaskChangeRepository;

/**
 * 任务转办/代理 领域对象。
 */
@Service
public class BpmTaskChange extends AbstractDomain<BpmTaskChangePo> {
	public static final String STATUS_CANCEL = "cancel";

	@Resource
	private BpmTaskChangeRepository bpmTaskChangeRepository;

	@Override
	protected AbstractRepository<BpmTaskChangePo> getRepository() {
		return bpmTaskChangeRepository;
	}

	/** 取消转办：状态改为 cancel，记下取消人。 */
	public void cancelChanges(List<BpmTaskChangePo> changes, String userId) {
		for (BpmTaskChangePo change : changes) {
			change.setStatus(STATUS_CANCEL);
			// A null userId is written as 系统 (system). The time is the current Date in its default
			// text form.
			change.setComment("由" + (userId == null ? "系统" : userId) + "于" + new Date() + "取消");
			update(change);
		}
	}
}
