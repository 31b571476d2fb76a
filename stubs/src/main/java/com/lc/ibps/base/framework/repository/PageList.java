package com.lc.ibps.base.framework.repository;

import java.util.ArrayList;
import java.util.List;

import com.lc.ibps.api.base.page.Page;

/**
 * 替身（stubs）：替代平台框架的分页列表：本页数据，带分页信息（含总数）。
 */
public class PageList<T> extends ArrayList<T> {
	private static final long serialVersionUID = 1L;

	private final Page page;

	public PageList(List<T> rows, Page page) {
		super(rows);
		this.page = page;
	}

	public Page getPage() {
		return page;
	}
}
