/*
 * Writes one operation log record per call for a process instance. The enum overload passes the
 * enum's key.
 */
package com.lc.ibps.bpmn.utils;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.bpmn.api.constant.BpmOperTypeEnum;
import com.lc.ibps.bpmn.persistence.entity.BpmOperLogPo;
import com.lc.ibps.bpmn.repository.BpmOperLogRepository;

/**
 * 流程操作日志工具。
 */
public class BpmOperUtil {
	/** 记一条实例操作日志。 */
	public static void saveInstLog(BpmOperTypeEnum operType, String userId, String content, String instId) {
		saveInstLog(operType.getKey(), userId, content, instId);
	}

	public static void saveInstLog(String operType, String userId, String content, String instId) {
		BpmOperLogPo log = new BpmOperLogPo();
		log.setProcInstId(instId);
		log.setOperType(operType);
		log.setContent(content);
		log.setCreateBy(userId);
		// Each call creates a new record; nothing is merged with or checked against earlier
		// entries.
		AppUtil.getBean(BpmOperLogRepository.class).create(log);
	}
}
