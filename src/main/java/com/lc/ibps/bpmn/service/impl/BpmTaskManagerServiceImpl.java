/*
 * Ends process instances by hand, chosen either by task ids or by business keys. Both public entry
 * points first turn their input into an ordered set of instance ids. For each instance, every
 * running task is recorded as manually ended with the reason as its opinion, the engine instance
 * is deleted, and the instance moves to history with manual-end status. The creator is then
 * messaged if a message type was given. The foreach variant calls endProcessByInstIds through the
 * self proxy, so each instance runs in its own transaction. The other variant runs all instances
 * in one transaction.
 */
package com.lc.ibps.bpmn.service.impl;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.fw.utils.FwMessageUtil;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.service.BpmTaskManagerService;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.core.engine.BpmRuntime;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

/**
 * 任务管理：人工终止流程。实例的运行中任务记为人工终止（意见为终止原因），引擎实例删除，实例以人工结束状态移入历史；
 * 给出消息类型时通知发起人。指定的任务或实例已不存在（如已办结、已终止）时报错，不当作终止成功。
 */
@Service
public class BpmTaskManagerServiceImpl implements BpmTaskManagerService {
	@Resource
	private BpmRuntime bpmRuntime;
	@Resource
	private BpmTaskRepository bpmTaskRepository;
	@Resource
	private BpmInstRepository bpmInstRepository;
	/**
	 * This is the Spring proxy of this same bean, injected lazily so the bean can depend on
	 * itself. Calls made through it pass the transaction advice; a plain this-call would skip that
	 * advice.
	 */
	@Resource
	@Lazy
	private BpmTaskManagerService self;

	@Override
	public void endProcessForeachByTaskIds(String taskIds, String bizIds, String messageType, String endReason, String userId) {
		for (String instId : instIds(taskIds, bizIds)) {
			// Each instance commits on its own here. If a later instance throws, the instances
			// already ended stay ended.
			self.endProcessByInstIds(instId, endReason, userId, null);
			// Notification comes after ending because notifyCreator reads the instance from
			// history, and the instance is only there once it has ended.
			notifyCreator(instId, messageType, endReason);
		}
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void endProcessByTaskIds(String taskIds, String bizIds, String messageType, String endReason, String userId) {
		for (String instId : instIds(taskIds, bizIds)) {
			// This is a direct call, so it joins this method's transaction. An exception on any
			// instance rolls back every instance in the loop.
			endProcessByInstIds(instId, endReason, userId, null);
			notifyCreator(instId, messageType, endReason);
		}
	}

	/** 任务（逗号分隔）所在的实例；没有任务时为业务主键（逗号分隔）对应的运行中实例。任务或实例已不存在时报错。 */
	private Set<String> instIds(String taskIds, String bizIds) {
		// The LinkedHashSet drops duplicates and keeps input order. For example, tasks "t1,t2"
		// that both belong to instance i1 give {i1}, so i1 is ended and notified once.
		Set<String> ids = new LinkedHashSet<String>();
		// Task ids take precedence. Business keys are used only when taskIds is blank.
		if (StringUtil.isNotBlank(taskIds)) {
			for (String taskId : taskIds.split(",")) {
				BpmTaskPo task = bpmTaskRepository.get(taskId.trim());
				if (task == null) {
					throw new NoTaskException(String.format(StateEnum.ERROR_BPMN_NO_TASK.getText(), taskId));
				}
				ids.add(task.getProcInstId());
			}
		} else {
			for (String bizId : StringUtil.split(bizIds, ",")) {
				IBpmProcInst inst = bpmInstRepository.getInfoByBizKey(bizId.trim());
				// A key can resolve to an instance that get no longer finds, for example one
				// already ended. That case is reported as missing rather than skipped.
				if (inst == null || bpmInstRepository.get(inst.getId()) == null) {
					throw new BaseException(StateEnum.ERROR_BPMN_INSTANCE_NO_EXIST.getCode(), String.format(StateEnum.ERROR_BPMN_INSTANCE_NO_EXIST.getText(), bizId));
				}
				ids.add(inst.getId());
			}
		}
		return ids;
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void endProcessByInstIds(String instIds, String endReason, String userId, String account) {
		IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();
		cmd.setCurUser(userId);
		cmd.setCurAccount(account);
		// The name lookup runs only when a user id is given. With a null user, the name stays
		// null.
		cmd.setCurUserName(userId == null ? null : bpmRuntime.userName(userId));
		for (String instId : StringUtil.split(instIds, ",")) {
			BpmInstPo inst = bpmInstRepository.get(instId.trim());
			if (inst == null) {
				throw new BaseException(StateEnum.ERROR_BPMN_INSTANCE_NO_EXIST.getCode(), String.format(StateEnum.ERROR_BPMN_INSTANCE_NO_EXIST.getText(), instId));
			}
			// All running tasks get their manual-end record before the engine instance is deleted.
			// The reason is passed to both steps.
			for (BpmTaskPo task : bpmTaskRepository.findByInstId(inst.getId())) {
				bpmRuntime.recordApproval(task, NodeStatus.MANUAL_END.getKey(), endReason, cmd);
			}
			bpmRuntime.deleteEngineInstance(inst, endReason);
			bpmRuntime.endInstance(inst, ProcInstStatus.STATUS_MANUAL_END.getKey());
		}
	}

	private void notifyCreator(String instId, String messageType, String endReason) {
		// A blank message type means no notification.
		if (StringUtil.isBlank(messageType)) {
			return;
		}
		BpmInstPo inst = bpmInstRepository.getHistoryById(instId);
		// If there is no history record, nothing is sent and no error is raised.
		if (inst == null) {
			return;
		}
		Map<String, Object> vars = new HashMap<String, Object>();
		vars.put("subject", inst.getSubject());
		vars.put("reason", endReason);
		vars.put("messageType", messageType);
		// Sends the bpm-endProcess template to the instance creator, filling in the subject, the
		// reason and the message type.
		FwMessageUtil.sendMessageByTemplate("bpm-endProcess", FwMessageUtil.buildSendMessageVariables(inst.getCreateBy(), bpmRuntime.userName(inst.getCreateBy())), vars);
	}
}
