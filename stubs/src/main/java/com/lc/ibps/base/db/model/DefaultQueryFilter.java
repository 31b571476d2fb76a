package com.lc.ibps.base.db.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;

/**
 * 替身（stubs）：替代平台框架的默认查询条件。过滤项为 {字段, 值, QueryOP}，排序项为 {字段, ASC/DESC}，
 * 分页为空表示不分页。
 */
public class DefaultQueryFilter implements QueryFilter {
	private final List<Object[]> filters = new ArrayList<Object[]>();
	private final Map<String, Object> params = new LinkedHashMap<String, Object>();
	private final List<String[]> sorts = new ArrayList<String[]>();
	private Page page;

	@Override
	public void addFilterWithRealValue(String name, Object value, Object realValue, QueryOP op) {
		filters.add(new Object[] { name, realValue != null ? realValue : value, op });
	}

	@Override
	public void addParamsFilter(String key, Object value) {
		params.put(key, value);
	}

	@Override
	public Map<String, Object> getParams() {
		return params;
	}

	@Override
	public List<Object[]> getFilters() {
		return filters;
	}

	@Override
	public List<String[]> getSorts() {
		return sorts;
	}

	public void addSort(String field, String order) {
		sorts.add(new String[] { field, order });
	}

	@Override
	public Page getPage() {
		return page;
	}

	@Override
	public void setPage(Page page) {
		this.page = page;
	}

	@Override
	public void setPageLimitOne() {
		this.page = new Page(1, 1);
	}
}
