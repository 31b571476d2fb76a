/*
 * Reads process instances from BPM_INST and, through the injected BpmInstHisRepository, falls back
 * to finished instances in BPM_INST_HIS. Lookups by ID or business key try the running table first
 * and the history table second. The same two-step lookup is used to walk up to the top parent and
 * to check which instances a user may delete. Visibility for users who are not super
 * administrators is built as one extra SQL condition from the task-candidate fragment of
 * BpmTaskRepository.
 */
package com.lc.ibps.bpmn.repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Repository;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.utils.PartyUtil;

/**
 * 流程实例 仓库（表 BPM_INST；已结束的在 BPM_INST_HIS）。
 */
@Repository
public class BpmInstRepository extends AbstractRepository<BpmInstPo> {
	@Resource
	private BpmInstHisRepository bpmInstHisRepository;

	public BpmInstRepository() {
		super(BpmInstPo.class, "BPM_INST");
	}

	/** 超级管理员看全部；其他用户看自己发起、办理过或本人及所属参与者为候选人的实例。 */
	public List<BpmInstPo> query(QueryFilter queryFilter, String userId, boolean isSuper) {
		if (isSuper) {
			return query(queryFilter);
		}
		// The first element of the candidate list is an SQL fragment and the rest are its bind
		// values; the fragment is spliced into the subquery, and its values are added last.
		List<Object> candidate = BpmTaskRepository.candidate(userId, PartyUtil.groupIdsOfUser(userId));
		List<Object> extra = new ArrayList<Object>();
		extra.add("CREATE_BY_ = ? OR ID_ IN (SELECT PROC_INST_ID_ FROM BPM_APPROVE WHERE AUDITOR_ = ?)"
				+ " OR ID_ IN (SELECT PROC_INST_ID_ FROM BPM_TASK WHERE " + candidate.get(0) + ")");
		// Binds in SQL order: userId for CREATE_BY_, userId for AUDITOR_, then the candidate
		// values for the BPM_TASK fragment.
		extra.add(userId);
		extra.add(userId);
		extra.addAll(candidate.subList(1, candidate.size()));
		return query(queryFilter, extra);
	}

	public BpmInstPo getHistoryById(String id) {
		return bpmInstHisRepository.get(id);
	}

	/** 运行中的实例，没有时取已结束的。 */
	public BpmInstPo getRunningOrHistory(String id) {
		BpmInstPo inst = get(id);
		return inst != null ? inst : getHistoryById(id);
	}

	/** 运行中的子实例。 */
	public List<BpmInstPo> findByParentInstId(String parentInstId) {
		return findBy("PARENT_INST_ID_ = ?", parentInstId);
	}

	public BpmInstPo getByBpmnInstId(String bpmnInstId) {
		return getBy("BPMN_INST_ID_ = ?", bpmnInstId);
	}

	/** 按业务主键（及定义 key，可为空）取已启动的实例，运行中的优先，其次为已结束的。 */
	public IBpmProcInst getByDefKeyBizKey(String defKey, String bizKey) {
		// Draft instances are always excluded; the definition-key condition and its argument are
		// added together only when defKey is not blank, so the condition and the argument array
		// always have the same number of placeholders and values.
		String where = "BIZ_KEY_ = ? AND STATUS_ <> ?" + (StringUtil.isBlank(defKey) ? "" : " AND PROC_DEF_KEY_ = ?");
		Object[] args = StringUtil.isBlank(defKey) ? new Object[] { bizKey, ProcInstStatus.STATUS_DRAFT.getKey() }
				: new Object[] { bizKey, ProcInstStatus.STATUS_DRAFT.getKey(), defKey };
		BpmInstPo inst = getBy(where + " ORDER BY CREATE_TIME_ DESC", args);
		// The same condition and arguments are reused on BPM_INST_HIS when no running instance
		// matches.
		return inst != null ? inst : bpmInstHisRepository.getByBizKey(where, args);
	}

	/** 业务主键对应的实例（任意流程）。 */
	public IBpmProcInst getInfoByBizKey(String bizKey) {
		return getByDefKeyBizKey(null, bizKey);
	}

	/** 顶级实例。 */
	public IBpmProcInst getTopBpmProcInst(IBpmProcInst inst) {
		IBpmProcInst top = inst;
		// Climbs parent links until a parent ID is blank or "0", or until a parent cannot be found
		// in either table. Example: for chain C → B → A, where A has parent "0", C returns A. A
		// null input returns null.
		while (top != null && StringUtil.isNotBlank(top.getParentInstId()) && !"0".equals(top.getParentInstId())) {
			IBpmProcInst parent = getRunningOrHistory(top.getParentInstId());
			if (parent == null) {
				break;
			}
			top = parent;
		}
		return top;
	}

	/**
	 * 检查哪些实例当前用户不能删除（不是其发起的）：返回 message（为空表示都可删除）与 canDeleteIds（可删除的ID）。
	 */
	public Map<String, Object> cannotDelete2(QueryFilter queryFilter, String userId, String[] ids) {
		List<String> canDeleteIds = new ArrayList<String>();
		List<String> subjects = new ArrayList<String>();
		for (String id : ids) {
			BpmInstPo inst = getRunningOrHistory(id);
			// && binds tighter than ||: an ID found in neither table counts as deletable, and a
			// null userId makes every existing instance not deletable.
			if (inst == null || userId != null && userId.equals(inst.getCreateBy())) {
				canDeleteIds.add(id);
			} else {
				subjects.add(inst.getSubject());
			}
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("canDeleteIds", canDeleteIds);
		// message is an empty string when all instances can be deleted; otherwise the blocked
		// subjects are joined with "、" into the localised message.
		map.put("message", subjects.isEmpty() ? "" : I18nUtil.getMessage("com.lc.ibps.bpmn.repository.BpmInstRepository.cannotDelete", String.join("、", subjects)));
		return map;
	}

	/** 实例ID → 实例（运行中的）。 */
	public Map<String, BpmInstPo> findByIdsAsMap(List<String> ids) {
		Map<String, BpmInstPo> map = new HashMap<String, BpmInstPo>();
		// findByIds reads only BPM_INST, so finished instances and unknown IDs have no entry in
		// the map.
		for (BpmInstPo inst : findByIds(ids)) {
			map.put(inst.getId(), inst);
		}
		return map;
	}

	/** 系统别名与业务表单匹配的实例所用的流程定义ID（去重）。 */
	public List<String> findProcDefIdsBySysAliasBizForm(String sysAlias, String bizForm) {
		// UNION merges both tables and removes duplicate definition IDs; sysAlias and bizForm are
		// each bound twice, once per half.
		return jdbcTemplate.queryForList("SELECT DISTINCT PROC_DEF_ID_ FROM BPM_INST WHERE SYS_ALIAS_ = ? AND BIZ_FORM_ = ?"
				+ " UNION SELECT DISTINCT PROC_DEF_ID_ FROM BPM_INST_HIS WHERE SYS_ALIAS_ = ? AND BIZ_FORM_ = ?", String.class, sysAlias, bizForm, sysAlias, bizForm);
	}
}
