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

	/** 业务对象不存在时的返回结果（状态 60100，无数据）；key 为查找所用的编码、表单键或ID。 */
	static <T> APIResult<T> notFound(String key) {
		APIResult<T> result = new APIResult<T>();
		result.setState(60100);
		result.setCause("业务对象【" + key + "】不存在");
		return result;
	}

	private APIResult<BoDefPo> found(BoDefPo boDef, String key) {
		if (boDef == null) {
			return notFound(key);
		}
		APIResult<BoDefPo> result = new APIResult<BoDefPo>();
		result.setData(boDef);
		return result;
	}

	@Override
	public APIResult<String> manage(String boDefId) {
		BoDefPo boDef = boDefRepository.get(boDefId);
		if (boDef == null) {
			return notFound(boDefId);
		}
		APIResult<String> result = new APIResult<String>();
		result.setData(JacksonUtil.toJsonString(structure(boDef)));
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
