package com.lc.ibps.form.provider;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import com.lc.ibps.api.form.vo.FormPermissionVo;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.form.api.IFormRightsMgrService;
import com.lc.ibps.form.repository.FormRightsRepository;

/**
 * 替身（stubs）：表单服务权限接口的本地实现，查 FORM_RIGHTS 表：按 rightsMap 的 flowKey、nodeId、parentFlowKey
 * 取最具体的一行（节点级、流程级、表单级），没有配置时为默认权限（全部可编辑）。权限不按用户区分。
 */
@Service
public class FormRightsProvider implements IFormRightsMgrService {
	private static final String DEFAULT_RIGHTS = "{\"fields\":{},\"buttons\":{},\"default\":\"edit\"}";

	@Resource
	private FormRightsRepository formRightsRepository;

	@Override
	public APIResult<String> getPermission2(FormPermissionVo vo) {
		APIResult<String> result = new APIResult<String>();
		if (vo == null || StringUtil.isBlank(vo.getFormKey())) {
			result.setState(60102);
			result.setCause("表单KEY为空");
			return result;
		}
		Map<String, String> rightsMap = vo.getRightsMap() == null ? Collections.<String, String>emptyMap() : vo.getRightsMap();
		String rights = formRightsRepository.getRights(vo.getFormKey(), rightsMap.get("flowKey"), rightsMap.get("nodeId"), rightsMap.get("parentFlowKey"));
		result.setData(StringUtil.isBlank(rights) ? DEFAULT_RIGHTS : rights);
		return result;
	}
}
