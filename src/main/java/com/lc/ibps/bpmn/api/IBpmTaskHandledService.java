/*
 * Declares operations on handled-task records: single and batch save, paged query, get by id, and
 * batch remove by an id array. Every call returns an APIResult.
 */
package com.lc.ibps.bpmn.api;

import java.util.List;

import com.lc.ibps.bpmn.persistence.entity.BpmTaskHandledPo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 流程已办 接口（路径 /bpm/taskHandled）。
 */
@RequestMapping("/bpm/taskHandled")
@ResponseBody
public interface IBpmTaskHandledService {
	@RequestMapping("/save")
	APIResult<Void> save(BpmTaskHandledPo bpmTaskHandledPo);

	/**
	 * Takes a List of the same entity that save accepts one at a time.
	 */
	@RequestMapping("/saveBatch")
	APIResult<Void> saveBatch(List<BpmTaskHandledPo> bpmTaskHandledPos);

	@RequestMapping("/query")
	APIResult<APIPageList<BpmTaskHandledPo>> query(APIRequest request);

	@RequestMapping("/get")
	APIResult<BpmTaskHandledPo> get(String id);

	@RequestMapping("/remove")
	APIResult<Void> remove(String[] ids);
}
