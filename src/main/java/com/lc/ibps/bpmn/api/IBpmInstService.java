/*
 * Declares the read side of process instances under /bpm/inst. It covers paged query and get, form
 * data for starting or viewing an instance, approval history, path simulation, and flow-diagram
 * data. Most results come back as a loosely typed Map<String, Object>. The methods with an fm
 * prefix take flat parameters where their plain counterparts take a value object.
 */
package com.lc.ibps.bpmn.api;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.model.FlowHistoryVo;
import com.lc.ibps.bpmn.vo.FlowPathSimulationResultVo;
import com.lc.ibps.bpmn.vo.FlowPathSimulationVo;
import com.lc.ibps.bpmn.vo.PreStartVo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 流程实例 查询接口（路径 /bpm/inst）。
 */
@RequestMapping("/bpm/inst")
@ResponseBody
public interface IBpmInstService {
	@RequestMapping("/query")
	APIResult<APIPageList<BpmInstPo>> query(APIRequest request);

	@RequestMapping("/get")
	APIResult<BpmInstPo> get(String id);

	/**
	 * Accepts a definition id, a definition key and an instance id together, so a start page can
	 * be opened from any of them.
	 */
	@RequestMapping("/toStart")
	APIResult<Map<String, Object>> toStart(String defId, String defKey, String proInstId);

	/**
	 * copy is a primitive boolean, unlike the Boolean parameters elsewhere in this interface, so
	 * it can never be null.
	 */
	@RequestMapping("/getFormData")
	APIResult<Map<String, Object>> getFormData(String defId, String proInstId, boolean copy);

	@RequestMapping("/instFormInfo")
	APIResult<Map<String, Object>> instFormInfo(String instId);

	/**
	 * isMobile is a boxed Boolean and may be null. It is the only difference from instFormInfo.
	 */
	@RequestMapping("/fmInstFormInfo")
	APIResult<Map<String, Object>> fmInstFormInfo(String instId, Boolean isMobile);

	/**
	 * The history here takes a FlowHistoryVo, while fmFlowHistory below needs only the instance
	 * id.
	 */
	@RequestMapping("/flowHistory")
	APIResult<List<IBpmTaskApproval>> flowHistory(FlowHistoryVo flowHistoryVo);

	@RequestMapping("/fmFlowHistory")
	APIResult<List<IBpmTaskApproval>> fmFlowHistory(String instId);

	@RequestMapping("/flowPathSimulation")
	APIResult<List<FlowPathSimulationResultVo>> flowPathSimulation(FlowPathSimulationVo flowPathSimulationVo);

	/**
	 * Simulates from an existing instance, using supplied data and a user given by both id and
	 * account. fmFlowDefPathSimulation does the same starting from a definition id.
	 */
	@RequestMapping("/fmFlowPathSimulation")
	APIResult<List<FlowPathSimulationResultVo>> fmFlowPathSimulation(String instId, String data, String userId, String account);

	@RequestMapping("/fmFlowDefPathSimulation")
	APIResult<List<FlowPathSimulationResultVo>> fmFlowDefPathSimulation(String defId, String data, String userId, String account);

	@RequestMapping("/flowHistorySign")
	APIResult<List<IBpmTaskApproval>> flowHistorySign(String batch);

	/**
	 * Returns one list of approvals per entry, so a node can yield several histories for the
	 * sub-flows it called.
	 */
	@RequestMapping("/flowHistoryCallSub")
	APIResult<List<List<IBpmTaskApproval>>> flowHistoryCallSub(String procInstanceId, String nodeId);

	@RequestMapping("/flowImage")
	APIResult<Map<String, Object>> flowImage(String id, String defKey, String bizKey);

	/**
	 * ignoreInstIdNull is a primitive boolean. It is passed together with instance, definition,
	 * business key and task ids.
	 */
	@RequestMapping("/flowImageXml")
	APIResult<Map<String, Object>> flowImageXml(String instId, String defId, String defKey, String bizKey, String taskId, boolean ignoreInstIdNull);

	@RequestMapping("/startOutgoing")
	APIResult<Void> startOutgoing(PreStartVo preStartVo);

	@RequestMapping("/getByDefKeyBizKey")
	APIResult<IBpmProcInst> getByDefKeyBizKey(String defKey, String bizKey);

	@RequestMapping("/getActionStatus")
	APIResult<String> getActionStatus(String bizKey);

	/**
	 * Takes the same FlowHistoryVo as flowHistory but returns a Map instead of a list of
	 * approvals.
	 */
	@RequestMapping("/flowHistoryAndOpinion")
	APIResult<Map<String, Object>> flowHistoryAndOpinion(FlowHistoryVo flowHistoryVo);
}
