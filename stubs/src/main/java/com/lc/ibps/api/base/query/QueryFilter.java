package com.lc.ibps.api.base.query;

import java.util.List;
import java.util.Map;

import com.lc.ibps.api.base.page.Page;

/**
 * 替身（stubs）：替代平台框架的查询条件：字段过滤、命名参数、分页与排序。
 */
public interface QueryFilter {
	void addFilterWithRealValue(String name, Object value, Object realValue, QueryOP op);

	void addParamsFilter(String key, Object value);

	Map<String, Object> getParams();

	List<Object[]> getFilters();

	List<String[]> getSorts();

	Page getPage();

	void setPage(Page page);

	void setPageLimitOne();
}
