/*
 * Declares the query operations on common phrases under the same /bpm/commonStatment prefix as the
 * management interface. Any new method in either interface needs a sub-path the other does not
 * already use.
 */
package com.lc.ibps.bpmn.api;

import com.lc.ibps.bpmn.persistence.entity.BpmCommonStatmentPo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 常用语 查询接口（路径 /bpm/commonStatment）。
 */
@RequestMapping("/bpm/commonStatment")
@ResponseBody
public interface IBpmCommonStatmentService {
	@RequestMapping("/query")
	APIResult<APIPageList<BpmCommonStatmentPo>> query(APIRequest request);

	@RequestMapping("/get")
	APIResult<BpmCommonStatmentPo> get(String id);

	/**
	 * Takes the same APIRequest and returns the same page shape as query, but is served at its own
	 * path.
	 */
	@RequestMapping("/queryIncludeNull")
	APIResult<APIPageList<BpmCommonStatmentPo>> queryIncludeNull(APIRequest request);
}
