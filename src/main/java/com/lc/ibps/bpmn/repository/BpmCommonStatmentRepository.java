/*
 * Reads and updates common phrases in BPM_COMMON_STATMENT. Queries are filtered by action,
 * creator, enabled flag and default flag. The phrase-query method also matches phrases that have
 * no action, which means removing the plain ACTION_ equality from the caller's filter before
 * querying. clearDefault writes with JdbcTemplate directly.
 */
package com.lc.ibps.bpmn.repository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Repository;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmCommonStatmentPo;

/**
 * 常用语 仓库（表 BPM_COMMON_STATMENT）。
 */
@Repository
public class BpmCommonStatmentRepository extends AbstractRepository<BpmCommonStatmentPo> {
	public BpmCommonStatmentRepository() {
		super(BpmCommonStatmentPo.class, "BPM_COMMON_STATMENT");
	}

	/** 按动作、创建人、启用、默认查询，空值的条件不参与；默认的在前。 */
	public List<BpmCommonStatmentPo> findByParams(String action, String createBy, String enabled, String isDefault) {
		DefaultQueryFilter queryFilter = new DefaultQueryFilter();
		queryFilter.addParamsFilter("ACTION_", action);
		queryFilter.addParamsFilter("CREATE_BY_", createBy);
		queryFilter.addParamsFilter("ENABLED_", enabled);
		queryFilter.addParamsFilter("IS_DEFAULT_", isDefault);
		queryFilter.addSort("IS_DEFAULT_", "DESC");
		queryFilter.addSort("SN_", "ASC");
		return query(queryFilter);
	}

	/** 该用户在该动作下最近一次修改（或新建）的常用语：修改时间与新建时间中较晚的一个最近。 */
	public BpmCommonStatmentPo getLastByParams(String action, String createBy, String enabled) {
		DefaultQueryFilter queryFilter = new DefaultQueryFilter();
		queryFilter.addParamsFilter("ACTION_", action);
		queryFilter.addParamsFilter("CREATE_BY_", createBy);
		queryFilter.addParamsFilter("ENABLED_", enabled);
		queryFilter.addSort("ID_", "DESC");
		// Each row is ranked by its update time, or by its create time when it was never updated.
		// Example: row A updated at 10:00 and created at 9:00, and row B never updated and created
		// at 11:00, compare as 10:00 against 11:00, so B is returned. An empty result gives null.
		return query(queryFilter).stream().max(Comparator.comparing(po -> po.getUpdateTime() != null ? po.getUpdateTime() : po.getCreateTime())).orElse(null);
	}

	/** 查询常用语：动作（参数 action 或 ACTION_）相同或未指定动作的都在内。 */
	public List<BpmCommonStatmentPo> queryIncludeNull(QueryFilter queryFilter) {
		// Both parameter spellings are removed whether or not they are blank, so the generic query
		// never adds its own ACTION_ equality, which would exclude rows whose ACTION_ is null;
		// when both are present, action wins over ACTION_.
		Object action = queryFilter.getParams().remove("action");
		Object column = queryFilter.getParams().remove("ACTION_");
		action = action != null ? action : column;
		List<Object> extra = new ArrayList<Object>();
		// With no action, or a blank one, no action condition is added at all, and phrases for
		// every action are returned.
		if (action != null && StringUtil.isNotBlank(action.toString())) {
			extra.add("ACTION_ = ? OR ACTION_ IS NULL");
			extra.add(action);
		}
		// Also drops any ACTION_ entries already in the filter list, comparing the column name
		// case-insensitively; Locale.ROOT keeps upper-casing independent of the default locale.
		queryFilter.getFilters().removeIf(filter -> "ACTION_".equals(String.valueOf(filter[0]).toUpperCase(Locale.ROOT)));
		return query(queryFilter, extra);
	}

	/** 清除该用户该动作下的默认标记。 */
	public void clearDefault(String action, String createBy) {
		// A null action needs IS NULL, because ACTION_ = NULL never matches in SQL.
		if (action == null) {
			jdbcTemplate.update("UPDATE BPM_COMMON_STATMENT SET IS_DEFAULT_ = 'N' WHERE CREATE_BY_ = ? AND ACTION_ IS NULL", createBy);
		} else {
			jdbcTemplate.update("UPDATE BPM_COMMON_STATMENT SET IS_DEFAULT_ = 'N' WHERE CREATE_BY_ = ? AND ACTION_ = ?", createBy, action);
		}
	}
}
