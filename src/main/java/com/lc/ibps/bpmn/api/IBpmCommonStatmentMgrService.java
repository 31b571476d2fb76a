/*
 * Declares the write operations on common phrases: save one, remove several by an id array, mark
 * one as default, and switch its enabled state, each returning an empty APIResult.
 */
package com.lc.ibps.bpmn.api;

import com.lc.ibps.bpmn.persistence.entity.BpmCommonStatmentPo;
import com.lc.ibps.cloud.entity.APIResult;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 常用语 管理接口（路径 /bpm/commonStatment）。
 */
@RequestMapping("/bpm/commonStatment")
@ResponseBody
public interface IBpmCommonStatmentMgrService {
	@RequestMapping("/save")
	APIResult<Void> save(BpmCommonStatmentPo bpmCommonStatmentPo);

	@RequestMapping("/remove")
	APIResult<Void> remove(String[] ids);

	@RequestMapping("/setDefault")
	APIResult<Void> setDefault(String id);

	/**
	 * The enabled state arrives as a String, not as a boolean.
	 */
	@RequestMapping("/updateEnabled")
	APIResult<Void> updateEnabled(String id, String enabled);
}
