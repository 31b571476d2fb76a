/*
 * Declares every state-changing operation on tasks under /bpm/task. It covers plain task
 * maintenance, completion, handling actions (agree, oppose, abandon, save, revoke, trigger, the
 * reject variants, attachment notices), add-sign, ending a process, assignment, locking and
 * suspension. Each action with an Async twin uses the same parameter type at the same path plus
 * "Async". All operations return APIResult<Void>.
 */
package com.lc.ibps.bpmn.api;

import java.util.List;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.persistence.model.DoAddSignTaskVo;
import com.lc.ibps.bpmn.vo.BpmActionAbandonVo;
import com.lc.ibps.bpmn.vo.BpmActionAgreeBatchVo;
import com.lc.ibps.bpmn.vo.BpmActionAgreeFmVo;
import com.lc.ibps.bpmn.vo.BpmActionAgreeVo;
import com.lc.ibps.bpmn.vo.BpmActionInformUpdateAttaVo;
import com.lc.ibps.bpmn.vo.BpmActionOpposeBatchVo;
import com.lc.ibps.bpmn.vo.BpmActionOpposeVo;
import com.lc.ibps.bpmn.vo.BpmActionRejectPreviousVo;
import com.lc.ibps.bpmn.vo.BpmActionRejectStarterVo;
import com.lc.ibps.bpmn.vo.BpmActionRejectVo;
import com.lc.ibps.bpmn.vo.BpmActionRevokeVo;
import com.lc.ibps.bpmn.vo.BpmActionSaveFmVo;
import com.lc.ibps.bpmn.vo.BpmActionSaveVo;
import com.lc.ibps.bpmn.vo.BpmActionTriggerVo;
import com.lc.ibps.bpmn.vo.BpmUploadAttaVo;
import com.lc.ibps.bpmn.vo.EndProcessVo;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 流程任务 管理接口（路径 /bpm/task）：任务维护、办理动作、加签、终止、锁定与挂起。
 * 同名的重载方法各有路径：save 与 saveAction，doEndProcess(Foreach) 与 doEndProcess(Foreach)/apply。
 */
@RequestMapping("/bpm/task")
@ResponseBody
public interface IBpmTaskMgrService {
	/**
	 * Saves the BpmTaskPo entity itself. The save at /saveAction takes a BpmActionSaveVo and so
	 * has a different Java signature, which is what lets both methods share the name.
	 */
	@RequestMapping("/save")
	APIResult<Void> save(BpmTaskPo bpmTaskPo);

	@RequestMapping("/saveBatch")
	APIResult<Void> saveBatch(List<BpmTaskPo> bpmTaskPos);

	@RequestMapping("/remove")
	APIResult<Void> remove(String[] ids);

	/**
	 * completeBatch and complete both take a raw APIRequest, unlike the typed value objects used
	 * by the named actions below.
	 */
	@RequestMapping("/completeBatch")
	APIResult<Void> completeBatch(APIRequest request);

	@RequestMapping("/completeBatchAsync")
	APIResult<Void> completeBatchAsync(APIRequest request);

	@RequestMapping("/complete")
	APIResult<Void> complete(APIRequest request);

	@RequestMapping("/completeAsync")
	APIResult<Void> completeAsync(APIRequest request);

	@RequestMapping("/doAddSignTask")
	APIResult<Void> doAddSignTask(DoAddSignTaskVo doAddSignTaskVo);

	/**
	 * Identifies the task, the message type and the end reason as plain strings. The /apply
	 * overloads carry the same job inside an EndProcessVo.
	 */
	@RequestMapping("/doEndProcessForeach")
	APIResult<Void> doEndProcessForeach(String taskId, String messageType, String endReason);

	@RequestMapping("/doEndProcess")
	APIResult<Void> doEndProcess(String taskId, String messageType, String endReason);

	/**
	 * The only end operation keyed by instance id instead of task id. It also names the acting
	 * user by both id and account.
	 */
	@RequestMapping("/stopProcess")
	APIResult<Void> stopProcess(String instId, String userId, String account, String endReason);

	@RequestMapping("/doEndProcessForeach/apply")
	APIResult<Void> doEndProcessForeach(EndProcessVo endProcessVo);

	@RequestMapping("/doEndProcess/apply")
	APIResult<Void> doEndProcess(EndProcessVo endProcessVo);

	/**
	 * Takes task ids and user ids as two separate arrays.
	 */
	@RequestMapping("/assignee")
	APIResult<Void> assignee(String[] taskIdArr, String[] userIdArr);

	/**
	 * lock and unlock each act on a single task id and have no batch or Async variants.
	 */
	@RequestMapping("/lock")
	APIResult<Void> lock(String taskId);

	@RequestMapping("/unlock")
	APIResult<Void> unlock(String taskId);

	@RequestMapping("/suspendProcess")
	APIResult<Void> suspendProcess(String taskId);

	@RequestMapping("/recoverProcess")
	APIResult<Void> recoverProcess(String taskId);

	/**
	 * The batch forms take all task ids as one String, while the single forms take one id each.
	 */
	@RequestMapping("/batchSuspendProcess")
	APIResult<Void> batchSuspendProcess(String taskIds);

	@RequestMapping("/batchRecoverProcess")
	APIResult<Void> batchRecoverProcess(String taskIds);

	/**
	 * The agree family has three forms: batch, single, and a separate agreeFm that takes its own
	 * value object and has no Async twin.
	 */
	@RequestMapping("/agreeBatch")
	APIResult<Void> agreeBatch(BpmActionAgreeBatchVo agreeBatchVo);

	@RequestMapping("/agreeBatchAsync")
	APIResult<Void> agreeBatchAsync(BpmActionAgreeBatchVo agreeBatchVo);

	@RequestMapping("/agree")
	APIResult<Void> agree(BpmActionAgreeVo agreeVo);

	@RequestMapping("/agreeFm")
	APIResult<Void> agreeFm(BpmActionAgreeFmVo agreeVo);

	@RequestMapping("/agreeAsync")
	APIResult<Void> agreeAsync(BpmActionAgreeVo agreeVo);

	@RequestMapping("/saveAction")
	APIResult<Void> save(BpmActionSaveVo saveVo);

	/**
	 * Like agreeFm, saveFm has its own value object and no Async twin.
	 */
	@RequestMapping("/saveFm")
	APIResult<Void> saveFm(BpmActionSaveFmVo saveVo);

	/**
	 * Pairs with the save mapped at /saveAction rather than with /save, and takes the same
	 * BpmActionSaveVo.
	 */
	@RequestMapping("/saveAsync")
	APIResult<Void> saveAsync(BpmActionSaveVo saveVo);

	@RequestMapping("/revoke")
	APIResult<Void> revoke(BpmActionRevokeVo revokeVo);

	@RequestMapping("/revokeAsync")
	APIResult<Void> revokeAsync(BpmActionRevokeVo revokeVo);

	@RequestMapping("/oppose")
	APIResult<Void> oppose(BpmActionOpposeVo opposeVo);

	@RequestMapping("/opposeAsync")
	APIResult<Void> opposeAsync(BpmActionOpposeVo opposeVo);

	@RequestMapping("/opposeBatch")
	APIResult<Void> opposeBatch(BpmActionOpposeBatchVo opposeBatchVo);

	@RequestMapping("/opposeBatchAsync")
	APIResult<Void> opposeBatchAsync(BpmActionOpposeBatchVo opposeBatchVo);

	@RequestMapping("/abandon")
	APIResult<Void> abandon(BpmActionAbandonVo abandonVo);

	@RequestMapping("/abandonAsync")
	APIResult<Void> abandonAsync(BpmActionAbandonVo abandonVo);

	@RequestMapping("/trigger")
	APIResult<Void> trigger(BpmActionTriggerVo triggerVo);

	@RequestMapping("/triggerAsync")
	APIResult<Void> triggerAsync(BpmActionTriggerVo triggerVo);

	@RequestMapping("/reject")
	APIResult<Void> reject(BpmActionRejectVo rejectVo);

	@RequestMapping("/rejectAsync")
	APIResult<Void> rejectAsync(BpmActionRejectVo rejectVo);

	/**
	 * The three reject actions each take their own value object: general, to the starter, and to
	 * the previous step.
	 */
	@RequestMapping("/rejectToStarter")
	APIResult<Void> rejectToStarter(BpmActionRejectStarterVo rejectStarterVo);

	@RequestMapping("/rejectToStarterAsync")
	APIResult<Void> rejectToStarterAsync(BpmActionRejectStarterVo rejectStarterVo);

	@RequestMapping("/rejectToPrevious")
	APIResult<Void> rejectToPrevious(BpmActionRejectPreviousVo rejectPreviousVo);

	@RequestMapping("/rejectToPreviousAsync")
	APIResult<Void> rejectToPreviousAsync(BpmActionRejectPreviousVo rejectPreviousVo);

	/**
	 * informUpdateAtta and uploadAtta also come in plain and Async pairs with shared value
	 * objects.
	 */
	@RequestMapping("/informUpdateAtta")
	APIResult<Void> informUpdateAtta(BpmActionInformUpdateAttaVo vo);

	@RequestMapping("/informUpdateAttaAsync")
	APIResult<Void> informUpdateAttaAsync(BpmActionInformUpdateAttaVo vo);

	@RequestMapping("/uploadAtta")
	APIResult<Void> uploadAtta(BpmUploadAttaVo bpmUploadAttaVo);

	@RequestMapping("/uploadAttaAsync")
	APIResult<Void> uploadAttaAsync(BpmUploadAttaVo bpmUploadAttaVo);

	/**
	 * Takes a List of task ids, unlike the arrays used by remove and assignee.
	 */
	@RequestMapping("/updateExecutor")
	APIResult<Void> updateExecutor(List<String> taskIds);
}
