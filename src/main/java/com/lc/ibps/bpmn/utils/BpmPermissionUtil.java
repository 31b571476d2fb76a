/*
 * Checks whether a user may act on a task, in this order: the super-user shortcut, the candidate
 * check, then the add-sign privilege when the action is add-sign. Candidacy compares employee
 * assignments with the user id, and other assignment types with the ids of the user's party
 * entities.
 */
package com.lc.ibps.bpmn.utils;

import java.util.List;

import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.core.exception.PermissionException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.constant.PrivilegeMode;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.SignNodeDefine;
import com.lc.ibps.bpmn.api.service.SignService;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskAssignPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmTaskAssignRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.org.api.IPartyEntityService;
import com.lc.ibps.org.party.persistence.entity.PartyEntityPo;

/**
 * 任务权限：候选人（本人或所属参与者）或超级管理员才能办理任务；补签（addSign）另要求会签节点给了补签或全部特权。
 */
public class BpmPermissionUtil {
	/** 不是任务的候选人（也不是超级管理员）、或补签时没有补签特权，抛出 PermissionException。 */
	public static void validatePermission(String taskId, String action, String userId) {
		User user = ContextUtil.getCurrentUser();
		// The shortcut applies only when userId is the logged-in user and that user is super. A
		// check for anyone else takes the full path.
		if (user != null && user.getUserId().equals(userId) && user.isSuper()) {
			return;
		}
		List<BpmTaskAssignPo> assigns = AppUtil.getBean(BpmTaskAssignRepository.class).findByTaskId(taskId);
		if (!isCandidate(assigns, userId)) {
			throw new PermissionException(I18nUtil.getMessage("com.lc.ibps.bpmn.utils.BpmPermissionUtil.noPermission", action));
		}
		// The add-sign check runs only for a user who is already a candidate.
		if (PrivilegeMode.ADD_SIGN.getKey().equals(action) && !canAddSign(taskId, userId)) {
			throw new PermissionException(I18nUtil.getMessage("com.lc.ibps.bpmn.utils.BpmPermissionUtil.noSupplementSign"));
		}
	}

	/** 任务是会签任务，且用户（或其所属参与者）有补签或全部特权。 */
	private static boolean canAddSign(String taskId, String userId) {
		BpmTaskPo task = AppUtil.getBean(BpmTaskRepository.class).get(taskId);
		// A missing task or a node that is not a sign node gives false, so add-sign is refused.
		IBpmNodeDefine node = task == null ? null : AppUtil.getBean(IBpmDefineReader.class).getNode(task.getProcDefId(), task.getNodeId());
		return node instanceof SignNodeDefine && AppUtil.getBean(SignService.class).hasAddSignPrivilege(userId, (SignNodeDefine) node);
	}

	public static boolean isCandidate(List<BpmTaskAssignPo> assigns, String userId) {
		// Groups are fetched at most once, and only when some assignment is not of employee type.
		List<PartyEntityPo> groups = null;
		for (BpmTaskAssignPo assign : assigns) {
			// For example, assignments [employee u2, org o1] and user u1 in o1 match on the
			// second. An empty list gives false.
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
