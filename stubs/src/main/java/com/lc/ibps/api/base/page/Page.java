package com.lc.ibps.api.base.page;

/**
 * 替身（stubs）：替代平台框架的分页对象；查询后带回总数。
 */
public class Page {
	private int pageNo = 1;
	private int limit = 20;
	private int totalCount;

	public Page() {
	}

	public Page(int pageNo, int limit) {
		this.pageNo = pageNo < 1 ? 1 : pageNo;
		this.limit = limit;
	}

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public int getTotalPages() {
		return limit <= 0 ? 1 : (totalCount + limit - 1) / limit;
	}
}
