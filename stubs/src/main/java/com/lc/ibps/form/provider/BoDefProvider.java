package com.lc.ibps.form.provider;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.form.api.IBoDefService;
import com.lc.ibps.form.repository.BoDefRepository;

/**
 * 替身（stubs）：表单服务业务对象定义接口的本地实现，查 FORM_BO_DEF 表。
 */
@Service
public class BoDefProvider implements IBoDefService {
	@Resource
	private BoDefRepository boDefRepository;

	@Override
	public APIResult<BoDefPo> getByCode(String boCode) {
		return found(boDefRepository.getByCode(boCode), boCode);
	}

	@Override
	public APIResult<BoDefPo> getByFormKey(String formKey) {
		return found(boDefRepository.getByFormKey(formKey), formKey);
	}

	private APIResult<BoDefPo> found(BoDefPo boDef, String key) {
		APIResult<BoDefPo> result = new APIResult<BoDefPo>();
		if (boDef == null) {
			result.setState(60100);
			result.setCause("业务对象【" + key + "】不存在");
		}
		result.setData(boDef);
		return result;
	}

	@Override
	public APIResult<String> manage(String boDefId) {
		APIResult<String> result = new APIResult<String>();
		BoDefPo boDef = boDefRepository.get(boDefId);
		if (boDef == null) {
			result.setState(60100);
			result.setCause("业务对象【" + boDefId + "】不存在");
		} else {
			result.setData(JacksonUtil.toJsonString(structure(boDef)));
		}
		return result;
	}

	private Map<String, Object> structure(BoDefPo boDef) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("code", boDef.getCode());
		map.put("pk", boDef.getPk());
		map.put("fk", boDef.getFk());
		List<Map<String, Object>> subs = boDefRepository.findByParentId(boDef.getId()).stream().map(this::structure).collect(Collectors.toList());
		map.put("subBoDefs", subs);
		return map;
	}
}
