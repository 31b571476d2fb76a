package com.lc.ibps.form.provider;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.persistence.vo.DataObjectVo;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.form.api.IBoInstanceService;
import com.lc.ibps.form.repository.BoDataRepository;
import com.lc.ibps.form.repository.BoDefRepository;

/**
 * 替身（stubs）：表单服务业务数据接口的本地实现：数据按业务对象编码与主键存于 FORM_BO_DATA 表。
 */
@Service
public class BoInstanceProvider implements IBoInstanceService {
	@Resource
	private BoDefRepository boDefRepository;
	@Resource
	private BoDataRepository boDataRepository;

	@Override
	public APIResult<DataObjectModel> getDataObject(String saveType, String dataId, String boCode, Integer version) {
		APIResult<DataObjectModel> result = new APIResult<DataObjectModel>();
		BoDefPo boDef = boDefRepository.getByCode(boCode);
		String data = StringUtil.isBlank(dataId) || boDef == null ? "{}" : boDataRepository.getData(boCode, dataId);
		if (boDef == null || data == null) {
			result.setState(60101);
			result.setCause("业务数据【" + boCode + ":" + dataId + "】不存在");
			return result;
		}
		result.setData(model(boDef, dataId, data));
		return result;
	}

	@Override
	public APIResult<DataObjectModel> createDataObject(DataObjectVo vo) {
		BoDefPo boDef = boDefRepository.getByCode(vo.getBoCode());
		if (boDef == null) {
			return BoDefProvider.notFound(vo.getBoCode());
		}
		APIResult<DataObjectModel> result = new APIResult<DataObjectModel>();
		Map<String, Object> data = JacksonUtil.toMap(vo.getData());
		data = data == null ? new LinkedHashMap<String, Object>() : data;
		Object id = data.get(boDef.getPk());
		String dataId = id == null || StringUtil.isBlank(id.toString()) ? UniqueIdUtil.getId() : id.toString();
		data.put(boDef.getPk(), dataId);
		String json = JacksonUtil.toJsonString(data);
		boDataRepository.save(boDef.getCode(), dataId, json);
		result.setData(model(boDef, dataId, json));
		return result;
	}

	@Override
	public APIResult<Void> mergeDataObject(DataObjectModel model) {
		String boCode = model.getBoDef().getCode();
		Map<String, Object> data = JacksonUtil.toMap(boDataRepository.getData(boCode, model.getId()));
		data = data == null ? new LinkedHashMap<String, Object>() : data;
		Map<String, Object> newData = JacksonUtil.toMap(model.getNewData() != null ? model.getNewData() : model.getData());
		if (newData != null) {
			data.putAll(newData);
		}
		data.put(model.getBoDef().getPk(), model.getId());
		boDataRepository.save(boCode, model.getId(), JacksonUtil.toJsonString(data));
		return new APIResult<Void>();
	}

	private DataObjectModel model(BoDefPo boDef, String dataId, String data) {
		DataObjectModel model = new DataObjectModel();
		model.setId(dataId);
		model.setBoDef(boDef);
		model.setData(data);
		model.setVersion(boDef.getVersion() == null ? 0 : boDef.getVersion());
		return model;
	}
}
