/*
 * Contract for starting process instances, one at a time or in batches, with sync and async forms,
 * for saving drafts, for looking instances up, and for suspending or resuming them.
 */
package com.lc.ibps.bpmn.api.service;

import java.util.List;

import com.lc.ibps.bpmn.api.cmd.ProcInstCmd;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;

/**
 * 流程实例服务：启动、草稿、挂起与恢复。
 */
public interface BpmProcInstService {
	IBpmProcInst startProcInst(ProcInstCmd cmd);

	/**
	 * Takes the same input as startProcInsts but returns nothing; use startProcInsts when the
	 * started instances are needed.
	 */
	void startProcInst(List<ProcInstCmd> cmds);

	List<IBpmProcInst> startProcInsts(List<ProcInstCmd> cmds);

	void startProcInstAsync(ProcInstCmd cmd);

	IBpmProcInst saveDraft(ProcInstCmd cmd);

	void saveDraftAsync(ProcInstCmd cmd);

	/** 实例（运行中的或已结束的）。 */
	IBpmProcInst getProcInst(String instId);

	/**
	 * Looks an instance up by its engine instance ID rather than by its own ID.
	 */
	IBpmProcInst getProcInstByBpmnInst(String bpmnInstId);

	/** 挂起实例：引擎实例挂起，实例状态为挂起，其任务为挂起状态，记操作日志。 */
	void suspendProcInst(String procInstId, String bpmnInstId);

	/** 恢复挂起的实例。 */
	void recoverProcInst(String procInstId, String bpmnInstId);

	/** 挂起这些任务（逗号分隔）所在的实例。 */
	void batchSuspendProcInst(String taskIds);

	/** 恢复这些任务（逗号分隔）所在的实例。 */
	void batchRecoverProcInst(String taskIds);
}
