/*
 * Declares the single write operation for process message error records, which accepts a free-form
 * map of record data.
 */
package com.lc.ibps.bpmn.api;

import java.util.Map;

import com.lc.ibps.cloud.entity.APIResult;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 流程消息错误记录 管理接口（路径 /bpm/messageErr）。
 */
@RequestMapping("/bpm/messageErr")
@ResponseBody
public interface IBpmMessageErrMgrService {
	/**
	 * The record arrives as an untyped Map, so its keys are not checked by the signature.
	 */
	@RequestMapping("/saveRecordData")
	APIResult<Void> saveRecordData(Map<String, Object> recordDataMap);
}
