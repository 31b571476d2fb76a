/*
 * Saves common phrases and reads a user's default phrase. When a phrase is marked as default, the
 * existing defaults for its action and creator are cleared before it is written.
 */
package com.lc.ibps.bpmn.service;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.domain.BpmCommonStatment;
import com.lc.ibps.bpmn.persistence.entity.BpmCommonStatmentPo;
import com.lc.ibps.bpmn.repository.BpmCommonStatmentRepository;

/**
 * 常用语 服务：保存（默认的只保留一条）与取用户的默认常用语。
 */
@Service
public class BpmCommonStatmentService {
	@Resource
	private BpmCommonStatmentRepository bpmCommonStatmentRepository;
	@Resource
	private BpmCommonStatment bpmCommonStatment;

	/** 保存并返回提示信息。 */
	public String save(BpmCommonStatmentPo po) {
		// A blank enabled flag defaults to Y, so new phrases are active.
		if (StringUtil.isBlank(po.getEnabled())) {
			po.setEnabled("Y");
		}
		if ("Y".equals(po.getIsDefault())) {
			bpmCommonStatmentRepository.clearDefault(po.getAction(), po.getCreateBy());
		}
		// A supplied ID with no stored row is treated as new and created rather than updated.
		boolean isNew = StringUtil.isBlank(po.getId()) || bpmCommonStatmentRepository.get(po.getId()) == null;
		if (isNew) {
			bpmCommonStatment.create(po);
		} else {
			bpmCommonStatment.update(po);
		}
		// The returned text is the localized message for either add or update.
		return I18nUtil.getMessage(isNew ? "com.lc.ibps.bpmn.service.BpmCommonStatmentService.add" : "com.lc.ibps.bpmn.service.BpmCommonStatmentService.update");
	}

	/** 用户在该动作下启用的默认常用语；没有时为 null。 */
	public BpmCommonStatmentPo getDefault(String action, String userId) {
		List<BpmCommonStatmentPo> list = bpmCommonStatmentRepository.findByParams(action, userId, "Y", "Y");
		// When several rows qualify, only the first match is returned.
		return list.isEmpty() ? null : list.get(0);
	}
}
