/*
 * Declares the read side of approval history: a paged query driven by an APIRequest, and a lookup
 * of one BpmApprovePo by id, each wrapped in an APIResult.
 */
package com.lc.ibps.bpmn.api;

import com.lc.ibps.bpmn.persistence.entity.BpmApprovePo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 流程审批历史 接口（路径 /bpm/approveHis）。
 */
@RequestMapping("/bpm/approveHis")
@ResponseBody
public interface IBpmApproveHisService {
	/**
	 * The type-level prefix is joined to this path, so the endpoint is /bpm/approveHis/query, and
	 * it returns one APIPageList page.
	 */
	@RequestMapping("/query")
	APIResult<APIPageList<BpmApprovePo>> query(APIRequest request);

	@RequestMapping("/get")
	APIResult<BpmApprovePo> get(String id);
}
