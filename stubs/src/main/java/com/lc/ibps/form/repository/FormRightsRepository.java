package com.lc.ibps.form.repository;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

import com.lc.ibps.base.core.util.string.StringUtil;

/**
 * 替身（stubs）：表单服务权限表 FORM_RIGHTS 的仓库：每行一份权限 JSON，按表单KEY、流程KEY、节点ID、父流程KEY 配置；
 * 流程KEY 为空的行是表单级，节点ID 为空的行是流程级。
 */
@Repository
public class FormRightsRepository {
	/** 同一级内：父流程KEY 相符的行优先于父流程KEY 为空的行，其次按ID。 */
	private static final String PARENT_AND_ORDER = " AND (PARENT_FLOW_KEY_ = ? OR PARENT_FLOW_KEY_ IS NULL)"
			+ " ORDER BY CASE WHEN PARENT_FLOW_KEY_ IS NULL THEN 1 ELSE 0 END, ID_ LIMIT 1";

	@Resource
	private JdbcTemplate jdbcTemplate;

	/**
	 * 最具体的权限 JSON：节点级，否则流程级，否则表单级；都没有时为 null。
	 * 未给父流程KEY 时只取父流程KEY 为空的行。
	 */
	public String getRights(String formKey, String flowKey, String nodeId, String parentFlowKey) {
		String parent = StringUtil.isBlank(parentFlowKey) ? null : parentFlowKey;
		String rights = null;
		if (StringUtil.isNotBlank(flowKey) && StringUtil.isNotBlank(nodeId)) {
			rights = first("SELECT RIGHTS_ FROM FORM_RIGHTS WHERE FORM_KEY_ = ? AND FLOW_KEY_ = ? AND NODE_ID_ = ?" + PARENT_AND_ORDER, formKey, flowKey, nodeId, parent);
		}
		if (rights == null && StringUtil.isNotBlank(flowKey)) {
			rights = first("SELECT RIGHTS_ FROM FORM_RIGHTS WHERE FORM_KEY_ = ? AND FLOW_KEY_ = ? AND NODE_ID_ IS NULL" + PARENT_AND_ORDER, formKey, flowKey, parent);
		}
		if (rights == null) {
			rights = first("SELECT RIGHTS_ FROM FORM_RIGHTS WHERE FORM_KEY_ = ? AND FLOW_KEY_ IS NULL ORDER BY ID_ LIMIT 1", formKey);
		}
		return rights;
	}

	private String first(String sql, Object... args) {
		return jdbcTemplate.query(sql, rs -> rs.next() ? rs.getString(1) : null, args);
	}
}
