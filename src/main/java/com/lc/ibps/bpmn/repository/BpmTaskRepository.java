package com.lc.ibps.bpmn.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.utils.PartyUtil;

/**
 * 流程任务 仓库（表 BPM_TASK，候选人在 BPM_TASK_ASSIGN：employee 类型的为用户，其它类型的为参与者，
 * 用户属于该参与者即为候选人）。
 */
@Repository
public class BpmTaskRepository extends AbstractRepository<BpmTaskPo> {
	public BpmTaskRepository() {
		super(BpmTaskPo.class, "BPM_TASK");
	}

	/** 候选人条件：extra 的第一个元素为 SQL 片段，其余为参数。 */
	static List<Object> candidate(String userId, Collection<String> groupIds) {
		// For user u1 and groups [g1, g2], the result is [fragment, u1, g1, g2], where the
		// fragment ORs the employee test with a non-employee IN test. With no groups, only the
		// employee test remains. groupIds must not be null.
		List<Object> extra = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("ID_ IN (SELECT TASK_ID_ FROM BPM_TASK_ASSIGN WHERE (TYPE_ = '").append(BpmIdentity.TYPE_EMPLOYEE).append("' AND EXECUTOR_ = ?)");
		// This slot is reserved for the fragment, which is only known after the optional group
		// clause has been added.
		extra.add(null);
		extra.add(userId);
		if (!groupIds.isEmpty()) {
			sql.append(" OR (TYPE_ <> '").append(BpmIdentity.TYPE_EMPLOYEE).append("' AND EXECUTOR_ IN (").append(placeholders(groupIds.size())).append("))");
			extra.addAll(groupIds);
		}
		extra.set(0, sql.append(")").toString());
		return extra;
	}

	/** 参数 tcStatus 为任务状态条件。 */
	private static void status(QueryFilter queryFilter, List<Object> extra) {
		Object status = queryFilter.getParams().get("tcStatus");
		if (status != null && StringUtil.isNotBlank(status.toString())) {
			// The status value is appended after all existing arguments, so its test must also
			// come last in the fragment.
			extra.set(0, extra.get(0) + " AND STATUS_ = ?");
			extra.add(status);
		}
	}

	/** 用户的待办（本人或所属参与者为候选人）；超级管理员为全部任务。 */
	public List<BpmTaskPo> query(QueryFilter queryFilter, String userId, boolean isSuper) {
		// A super administrator gets the always-true fragment, so that status can still append its
		// AND clause to it.
		List<Object> extra = isSuper ? new ArrayList<Object>() : candidate(userId, PartyUtil.groupIdsOfUser(userId));
		if (isSuper) {
			extra.add("1 = 1");
		}
		status(queryFilter, extra);
		return query(queryFilter, extra);
	}

	/** 用户的待办；groups 为参与者类型 → 逗号分隔的参与者ID。 */
	public List<BpmTaskPo> queryByUser(String userId, Map<String, String> groups, QueryFilter queryFilter) {
		List<String> ids = new ArrayList<String>();
		for (Map.Entry<String, String> group : groups.entrySet()) {
			// Employee entries are skipped because the user ID itself is matched by the employee
			// clause. For example, {employee: u1, dept: "a,,b"} yields the group IDs [a, b].
			if (BpmIdentity.TYPE_EMPLOYEE.equals(group.getKey())) {
				continue;
			}
			for (String id : StringUtil.split(group.getValue(), ",")) {
				if (StringUtil.isNotBlank(id)) {
					ids.add(id);
				}
			}
		}
		List<Object> extra = candidate(userId, ids);
		status(queryFilter, extra);
		return query(queryFilter, extra);
	}

	/** 参数 assignee 为候选人、typeUser 为其类型的任务。 */
	public List<BpmTaskPo> queryByUserForFm(QueryFilter queryFilter) {
		List<Object> extra = new ArrayList<Object>();
		extra.add("ID_ IN (SELECT TASK_ID_ FROM BPM_TASK_ASSIGN WHERE TYPE_ = ? AND EXECUTOR_ = ?)");
		extra.add(queryFilter.getParams().get("typeUser"));
		extra.add(queryFilter.getParams().get("assignee"));
		return query(queryFilter, extra);
	}

	/** 不限候选人的任务。 */
	public List<BpmTaskPo> queryByNoUserForFm(QueryFilter queryFilter) {
		return query(queryFilter);
	}

	public BpmTaskPo getTaskId(String taskId) {
		return StringUtil.isBlank(taskId) ? null : getBy("TASK_ID_ = ?", taskId);
	}

	public List<BpmTaskPo> findByInstId(String procInstId) {
		return findBy("PROC_INST_ID_ = ? ORDER BY CREATE_TIME_", procInstId);
	}

	/** 锁定任务的用户；未锁定时为空。 */
	public String isLock(String taskId) {
		BpmTaskPo task = get(taskId);
		// Returns an empty string, never null, for a missing or unlocked task, so callers can
		// compare the result with equals.
		return task == null || task.getLockUser() == null ? "" : task.getLockUser();
	}

	/** 他人锁定时为锁定人，本人锁定或未锁定时为空。 */
	public String isLockByUserId(String taskId, String userId) {
		String lockUser = isLock(taskId);
		// equals is called on the lock holder, so a null userId never matches and the holder, or
		// the empty string, is returned.
		return lockUser.equals(userId) ? "" : lockUser;
	}

	/**
	 * 用户的各类数量：待办 taskCount（参数 assignee 为候选人，其参与者为候选的也算）、已办 handledCount（参数 executorId）、
	 * 未读抄送 carbonCopyCount（参数 receiverId）。
	 */
	public Map<String, Object> queryByUserCountForFmOfAll(QueryFilter queryFilter) {
		Map<String, Object> params = queryFilter.getParams();
		String assignee = (String) params.get("assignee");
		List<Object> extra = candidate(assignee, PartyUtil.groupIdsOfUser(assignee));
		Map<String, Object> counts = new HashMap<String, Object>();
		// Runs the candidate fragment outside the paged query. subList skips the fragment slot, so
		// only its arguments are bound.
		counts.put("taskCount", jdbcTemplate.queryForObject("SELECT COUNT(*) FROM BPM_TASK WHERE " + extra.get(0), Integer.class, extra.subList(1, extra.size()).toArray()));
		counts.put("handledCount", jdbcTemplate.queryForObject("SELECT COUNT(*) FROM BPM_TASK_HANDLED WHERE EXECUTOR_ID_ = ?", Integer.class, params.get("executorId")));
		// A copy counts as unread when READ_ is null or holds any value other than Y.
		counts.put("carbonCopyCount", jdbcTemplate.queryForObject("SELECT COUNT(*) FROM BPM_TASK_CARBON_COPY WHERE RECEIVER_ID_ = ? AND (READ_ IS NULL OR READ_ <> 'Y')",
				Integer.class, params.get("receiverId")));
		return counts;
	}

	public void updateLock(String taskId, String lockUser) {
		// A null lock user clears both lock columns. Otherwise the database's current timestamp
		// records when the lock was taken.
		if (lockUser == null) {
			jdbcTemplate.update("UPDATE BPM_TASK SET LOCK_USER_ = NULL, LOCK_TIME_ = NULL WHERE ID_ = ?", taskId);
		} else {
			jdbcTemplate.update("UPDATE BPM_TASK SET LOCK_USER_ = ?, LOCK_TIME_ = CURRENT_TIMESTAMP WHERE ID_ = ?", lockUser, taskId);
		}
	}

	public void updateSuspendState(String procInstId, String suspendState) {
		jdbcTemplate.update("UPDATE BPM_TASK SET SUSPEND_STATE_ = ? WHERE PROC_INST_ID_ = ?", suspendState, procInstId);
	}

	/** 用实例的最新信息（主题、流程名称、挂起状态）刷新任务。 */
	public void loadTaskLatest() {
		// The EXISTS clause limits the update to tasks whose instance row exists; without it, the
		// subqueries would set these columns to NULL for tasks that have no instance. The suspend
		// state becomes SUSPEND when the instance status equals the suspended key, and ACTIVE
		// otherwise.
		jdbcTemplate.update("UPDATE BPM_TASK T SET SUBJECT_ = (SELECT I.SUBJECT_ FROM BPM_INST I WHERE I.ID_ = T.PROC_INST_ID_),"
				+ " PROC_DEF_NAME_ = (SELECT I.PROC_DEF_NAME_ FROM BPM_INST I WHERE I.ID_ = T.PROC_INST_ID_),"
				+ " SUSPEND_STATE_ = (SELECT CASE WHEN I.STATUS_ = ? THEN ? ELSE ? END FROM BPM_INST I WHERE I.ID_ = T.PROC_INST_ID_)"
				+ " WHERE EXISTS (SELECT 1 FROM BPM_INST I WHERE I.ID_ = T.PROC_INST_ID_)", ProcInstStatus.STATUS_SUSPEND.getKey(), BpmTaskPo.SUSPEND, BpmTaskPo.ACTIVE);
	}
}
