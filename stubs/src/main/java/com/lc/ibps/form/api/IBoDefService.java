package com.lc.ibps.form.api;

import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 替身（stubs）：替代表单服务的业务对象定义接口。
 */
public interface IBoDefService {
	APIResult<BoDefPo> getByCode(String boCode);

	APIResult<BoDefPo> getByFormKey(String formKey);

	/** 业务对象定义的结构 JSON：{"code","pk","fk","subBoDefs":[同结构…]}。 */
	APIResult<String> manage(String boDefId);
}
