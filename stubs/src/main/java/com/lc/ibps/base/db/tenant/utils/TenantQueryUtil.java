package com.lc.ibps.base.db.tenant.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;

/**
 * 替身（stubs）：替代平台框架的租户查询工具，查替身表 SAAS_TENANT（ID_、CODE_、NAME_、STATUS_）。
 * 状态为 passed 的租户即审核通过的租户；租户不按应用区分，应用名只记日志不参与查询。
 */
public class TenantQueryUtil {
	private static final String STATUS_PASSED = "passed";

	private static JdbcTemplate jdbc() {
		return AppUtil.getBean(JdbcTemplate.class);
	}

	/** 审核通过的全部租户，每行为含键 id、code、name 的 Map。 */
	@SuppressWarnings("rawtypes")
	public static List<Map> findAllPassed(String applicationName) {
		List<Map> tenants = new ArrayList<Map>();
		jdbc().query("SELECT ID_, CODE_, NAME_ FROM SAAS_TENANT WHERE STATUS_ = ? ORDER BY ID_", rs -> {
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("id", rs.getString("ID_"));
			row.put("code", rs.getString("CODE_"));
			row.put("name", rs.getString("NAME_"));
			tenants.add(row);
		}, STATUS_PASSED);
		return tenants;
	}

	/** 按ID取租户（不论状态），数据源别名按当前提供者拼出；不存在时为 null。 */
	public static TenantObject get(String tenantId) {
		if (StringUtil.isBlank(tenantId)) {
			return null;
		}
		List<TenantObject> list = jdbc().query("SELECT ID_ FROM SAAS_TENANT WHERE ID_ = ?",
				(rs, rowNum) -> new TenantObject(rs.getString("ID_"),
						TenantUtil.TenantSchemaUtil.getRealDsAlias(rs.getString("ID_"), TenantUtil.getProviderId())),
				tenantId);
		return list.isEmpty() ? null : list.get(0);
	}
}
