package com.lc.ibps.cloud.entity;

import java.util.List;

import com.lc.ibps.api.base.page.Page;

/**
 * 替身（stubs）：替代平台框架的分页结果：本页数据与分页信息（含总数）。
 */
public class APIPageList<T> {
	private List<T> rows;
	private Page page;

	public APIPageList() {
	}

	public APIPageList(List<T> rows, Page page) {
		this.rows = rows;
		this.page = page;
	}

	public List<T> getRows() {
		return rows;
	}

	public void setRows(List<T> rows) {
		this.rows = rows;
	}

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}
}
