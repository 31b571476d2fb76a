package com.lc.ibps.common.serv.provider;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.common.api.ISystemService;
import com.lc.ibps.common.serv.persistence.entity.SystemPo;
import com.lc.ibps.common.serv.repository.SystemRepository;

/**
 * 替身（stubs）：公共服务子系统接口的本地实现，查 COMMON_SYSTEM 表；树数据按上级、序号排列。
 */
@Service
public class SystemProvider implements ISystemService {
	@Resource
	private SystemRepository systemRepository;

	@Override
	public APIResult<List<SystemPo>> getTreeData() {
		APIResult<List<SystemPo>> result = new APIResult<List<SystemPo>>();
		result.setData(systemRepository.findOrdered());
		return result;
	}

	@Override
	public APIResult<SystemPo> getByAlias(String alias) {
		APIResult<SystemPo> result = new APIResult<SystemPo>();
		result.setData(systemRepository.getByAlias(alias));
		return result;
	}
}
