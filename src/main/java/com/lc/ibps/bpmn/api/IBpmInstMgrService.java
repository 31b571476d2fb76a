/*
 * Declares the write side of process instances under /bpm/inst: save, remove, drafts, and several
 * ways to start a flow. Every draft and start variant except startSubDefDataList has an Async twin
 * at the same path plus the "Async" suffix, taking identical parameters. The plain start and
 * fmStart calls return an empty APIResult. The startFlowFrom* calls return a String.
 */
package com.lc.ibps.bpmn.api;

import java.util.List;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.vo.BusDataStartVo;
import com.lc.ibps.bpmn.vo.SubDefDataStartVo;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 流程实例 管理接口（路径 /bpm/inst）：保存、删除、草稿与启动。
 */
@RequestMapping("/bpm/inst")
@ResponseBody
public interface IBpmInstMgrService {
	@RequestMapping("/save")
	APIResult<Void> save(BpmInstPo bpmInstPo);

	/**
	 * Takes the whole APIRequest, the same parameter as start, so a caller can build one request
	 * and choose to save it as a draft or start it.
	 */
	@RequestMapping("/saveDraft")
	APIResult<Void> saveDraft(APIRequest request);

	@RequestMapping("/saveDraftAsync")
	APIResult<Void> saveDraftAsync(APIRequest request);

	@RequestMapping("/remove")
	APIResult<Void> remove(String[] ids);

	@RequestMapping("/start")
	APIResult<Void> start(APIRequest request);

	@RequestMapping("/startAsync")
	APIResult<Void> startAsync(APIRequest request);

	/**
	 * Takes every start option as a separate parameter instead of a wrapped request. The two
	 * Boolean flags are boxed, so they may arrive as null.
	 */
	@RequestMapping("/fmStart")
	APIResult<Void> fmStart(String bpmnDefId, String fstNodeUsers, Boolean noFlowChart, String formUrl, String formUrlMobile, String formUrlInst,
			String formUrlInstMobile, Boolean isSaveBusinessData, String dataId, String data);

	@RequestMapping("/fmStartAsync")
	APIResult<Void> fmStartAsync(String bpmnDefId, String fstNodeUsers, Boolean noFlowChart, String formUrl, String formUrlMobile, String formUrlInst,
			String formUrlInstMobile, Boolean isSaveBusinessData, String dataId, String data);

	/**
	 * Starts from list rows: several business data ids together with a form key and a definition
	 * key.
	 */
	@RequestMapping("/startFlowFromList")
	APIResult<String> startFlowFromList(String[] ids, String formKey, String defKey);

	@RequestMapping("/startFlowFromListAsync")
	APIResult<String> startFlowFromListAsync(String[] ids, String formKey, String defKey);

	@RequestMapping("/startFlowFromEdit")
	APIResult<String> startFlowFromEdit(BusDataStartVo busDataStartVo);

	@RequestMapping("/startFlowFromEditAsync")
	APIResult<String> startFlowFromEditAsync(BusDataStartVo busDataStartVo);

	/**
	 * Takes the same job as the list and edit starts, but reads it from an APIRequest instead of
	 * typed parameters.
	 */
	@RequestMapping("/startFlowFromListByRequest")
	APIResult<String> startFlowFromListByRequest(APIRequest request);

	@RequestMapping("/startFlowFromListByRequestAsync")
	APIResult<String> startFlowFromListByRequestAsync(APIRequest request);

	@RequestMapping("/startFlowFromEditByRequest")
	APIResult<String> startFlowFromEditByRequest(APIRequest request);

	@RequestMapping("/startFlowFromEditByRequestAsync")
	APIResult<String> startFlowFromEditByRequestAsync(APIRequest request);

	/**
	 * The only start variant that accepts a List of value objects, and it has no Async twin.
	 */
	@RequestMapping("/startSubDefDataList")
	APIResult<String> startSubDefDataList(List<SubDefDataStartVo> voList);
}
