/*
 * Declares read operations on tasks under /bpm/task: paged query, get, and the data that task
 * pages and action dialogs need. Most dialog preparers take one task id and return a Map<String,
 * Object>. Its paths do not overlap those of IBpmTaskMgrService, which shares the prefix, and any
 * new path must keep it that way.
 */
package com.lc.ibps.bpmn.api;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.vo.BpmTaskAgreeDataVo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 流程任务 查询接口（路径 /bpm/task）：任务、办理页面与对话框数据。
 */
@RequestMapping("/bpm/task")
@ResponseBody
public interface IBpmTaskService {
	@RequestMapping("/query")
	APIResult<APIPageList<BpmTaskPo>> query(APIRequest request);

	@RequestMapping("/get")
	APIResult<BpmTaskPo> get(String id);

	/**
	 * Takes only the task id and returns the page data as a Map.
	 */
	@RequestMapping("/doNext")
	APIResult<Map<String, Object>> doNext(String taskId);

	@RequestMapping("/toStart")
	APIResult<Map<String, Object>> toStart(String taskId);

	@RequestMapping("/getFormData")
	APIResult<Map<String, Object>> getFormData(String taskId, String actionEntry);

	/**
	 * Same as getFormData with an added boxed isMobile flag, which may be null.
	 */
	@RequestMapping("/getFormDataFm")
	APIResult<Map<String, Object>> getFormDataFm(String taskId, String actionEntry, Boolean isMobile);

	/**
	 * toAgreeDialog and toAgree take identical parameters, the task id and the action name.
	 */
	@RequestMapping("/toAgreeDialog")
	APIResult<Map<String, Object>> toAgreeDialog(String taskId, String actionName);

	@RequestMapping("/toAgree")
	APIResult<Map<String, Object>> toAgree(String taskId, String actionName);

	@RequestMapping("/toReject")
	APIResult<Map<String, Object>> toReject(String taskId);

	@RequestMapping("/toRejectStarter")
	APIResult<Map<String, Object>> toRejectStarter(String taskId);

	@RequestMapping("/toRejectToPrevious")
	APIResult<Map<String, Object>> toRejectToPrevious(String taskId);

	@RequestMapping("/toRejectToStart")
	APIResult<Map<String, Object>> toRejectToStart(String taskId);

	@RequestMapping("/toAddSignTask")
	APIResult<Map<String, Object>> toAddSignTask(String taskId);

	@RequestMapping("/toEndProcess")
	APIResult<Map<String, Object>> toEndProcess(String taskId);

	@RequestMapping("/flowImage")
	APIResult<Map<String, Object>> flowImage(String id);

	/**
	 * Accepts a task id, an instance id, a business key and a node id together.
	 */
	@RequestMapping("/nodeApproval")
	APIResult<Map<String, Object>> nodeApproval(String taskId, String instId, String bizKey, String nodeId);

	@RequestMapping("/nodeExecutor")
	APIResult<Map<String, Object>> nodeExecutor(String instId, String nodeId, String approvalId);

	/**
	 * Both agreeData forms take a BpmTaskAgreeDataVo and return an empty result.
	 */
	@RequestMapping("/agreeData")
	APIResult<Void> agreeData(BpmTaskAgreeDataVo bpmActionAgreeDataVo);

	@RequestMapping("/agreeDataFm")
	APIResult<Void> agreeDataFm(BpmTaskAgreeDataVo bpmActionAgreeDataVo);

	/**
	 * Uses the same APIRequest and page shape as query.
	 */
	@RequestMapping("/queryByUserId")
	APIResult<APIPageList<BpmTaskPo>> queryByUserId(APIRequest request);

	/**
	 * Returns a plain list of strings for a system alias and a business form.
	 */
	@RequestMapping("/nodeOfSystemBiz")
	APIResult<List<String>> nodeOfSystemBiz(String sysAlias, String bizForm);
}
