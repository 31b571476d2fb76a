package com.lc.ibps.cloud.vo;

import java.util.List;

/**
 * 替身（stubs）：替代平台框架的通用请求参数：一组ID。
 */
public class IdKeyVo {
	private List<String> ids;

	public IdKeyVo(List<String> ids) {
		this.ids = ids;
	}

	public List<String> getIds() {
		return ids;
	}

	public void setIds(List<String> ids) {
		this.ids = ids;
	}
}
