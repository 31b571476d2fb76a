package com.lc.ibps.form.api;

import com.lc.ibps.api.form.vo.FormPermissionVo;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 替身（stubs）：替代表单服务的表单权限接口。
 */
public interface IFormRightsMgrService {
	/** 表单字段与按钮权限的 JSON；表单KEY为空时失败。 */
	APIResult<String> getPermission2(FormPermissionVo vo);
}
