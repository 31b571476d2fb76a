package com.lc.ibps.bpmn.utils;

import java.util.List;

import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.core.exception.PermissionException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskAssignPo;
import com.lc.ibps.bpmn.repository.BpmTaskAssignRepository;
import com.lc.ibps.org.api.IPartyEntityService;
import com.lc.ibps.org.party.persistence.entity.PartyEntityPo;

/**
 * 任务权限：候选人（本人或所属参与者）或超级管理员才能办理任务。
 */
public class BpmPermissionUtil {
	/** 不是任务的候选人（也不是超级管理员）时抛出 PermissionException。 */
	public static void validatePermission(String taskId, String action, String userId) {
		User user = ContextUtil.getCurrentUser();
		if (user != null && user.getUserId().equals(userId) && user.isSuper()) {
			return;
		}
		List<BpmTaskAssignPo> assigns = AppUtil.getBean(BpmTaskAssignRepository.class).findByTaskId(taskId);
		if (isCandidate(assigns, userId)) {
			return;
		}
		throw new PermissionException("没有办理该任务（" + action + "）的权限");
	}

	public static boolean isCandidate(List<BpmTaskAssignPo> assigns, String userId) {
		List<PartyEntityPo> groups = null;
		for (BpmTaskAssignPo assign : assigns) {
			if (BpmIdentity.TYPE_EMPLOYEE.equals(assign.getType())) {
				if (assign.getExecutor().equals(userId)) {
					return true;
				}
				continue;
			}
			if (groups == null) {
				groups = AppUtil.getBean(IPartyEntityService.class).findByUserId(userId).getData();
			}
			for (PartyEntityPo group : groups) {
				if (group.getId().equals(assign.getExecutor())) {
					return true;
				}
			}
		}
		return false;
	}
}
