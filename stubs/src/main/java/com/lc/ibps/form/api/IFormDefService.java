package com.lc.ibps.form.api;

import com.lc.ibps.cloud.entity.APIResult;

/**
 * 替身（stubs）：替代表单服务的表单定义接口。
 */
public interface IFormDefService {
	/** 表单定义的 JSON（含字段 fields）；表单不存在时失败。 */
	APIResult<String> getFormDataByKey(String formKey);
}
