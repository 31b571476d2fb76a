package com.lc.ibps.form.provider;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.form.api.IFormDefService;
import com.lc.ibps.form.repository.FormDefRepository;

/**
 * 替身（stubs）：替代表单服务的表单定义接口，查 FORM_DEF 表。
 */
@Service
public class FormDefProvider implements IFormDefService {
	@Resource
	private FormDefRepository formDefRepository;

	@Override
	public APIResult<String> getFormDataByKey(String formKey) {
		APIResult<String> result = new APIResult<String>();
		String data = formDefRepository.getFormData(formKey);
		if (data == null) {
			result.setState(60103);
			result.setCause("表单【" + formKey + "】不存在");
		}
		result.setData(data);
		return result;
	}
}
