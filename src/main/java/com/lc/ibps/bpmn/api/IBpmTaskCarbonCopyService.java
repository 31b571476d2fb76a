/*
 * Declares operations on carbon-copy records of tasks. It offers single and batch save, paged
 * query, get, batch remove by id array, and a read call that acts on one record id.
 */
package com.lc.ibps.bpmn.api;

import java.util.List;

import com.lc.ibps.bpmn.persistence.entity.BpmTaskCarbonCopyPo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 流程抄送 接口（路径 /bpm/taskCarbonCopy）。
 */
@RequestMapping("/bpm/taskCarbonCopy")
@ResponseBody
public interface IBpmTaskCarbonCopyService {
	@RequestMapping("/save")
	APIResult<Void> save(BpmTaskCarbonCopyPo bpmTaskCarbonCopyPo);

	/**
	 * Batch counterpart of save, taking a List of the same entity.
	 */
	@RequestMapping("/saveBatch")
	APIResult<Void> saveBatch(List<BpmTaskCarbonCopyPo> bpmTaskCarbonCopyPos);

	@RequestMapping("/query")
	APIResult<APIPageList<BpmTaskCarbonCopyPo>> query(APIRequest request);

	@RequestMapping("/get")
	APIResult<BpmTaskCarbonCopyPo> get(String id);

	@RequestMapping("/remove")
	APIResult<Void> remove(String[] ids);

	/**
	 * Works on a single id, while remove takes an array of ids.
	 */
	@RequestMapping("/read")
	APIResult<Void> read(String id);
}
