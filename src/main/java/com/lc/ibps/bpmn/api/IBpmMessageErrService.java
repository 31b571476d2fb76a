/*
 * Declares the paged query of process message error records, the read counterpart of
 * IBpmMessageErrMgrService under the same prefix.
 */
package com.lc.ibps.bpmn.api;

import com.lc.ibps.bpmn.persistence.entity.BpmMessageErrPo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 流程消息错误记录 查询接口（路径 /bpm/messageErr）。
 */
@RequestMapping("/bpm/messageErr")
@ResponseBody
public interface IBpmMessageErrService {
	/**
	 * Returns BpmMessageErrPo rows in an APIPageList built from the APIRequest.
	 */
	@RequestMapping("/query")
	APIResult<APIPageList<BpmMessageErrPo>> query(APIRequest request);
}
