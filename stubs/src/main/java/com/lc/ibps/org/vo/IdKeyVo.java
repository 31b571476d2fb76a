package com.lc.ibps.org.vo;

import java.util.List;

/**
 * 替身（stubs）：替代组织服务的请求参数：一组ID。
 */
public class IdKeyVo {
	private List<String> ids;

	public IdKeyVo() {
	}

	public List<String> getIds() {
		return ids;
	}

	public void setIds(List<String> ids) {
		this.ids = ids;
	}
}
