package com.lc.ibps.common.api;

import java.util.List;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.common.serv.persistence.entity.SystemPo;

/**
 * 替身（stubs）：替代公共服务的子系统接口。
 */
public interface ISystemService {
	APIResult<List<SystemPo>> getTreeData();

	APIResult<SystemPo> getByAlias(String alias);
}
