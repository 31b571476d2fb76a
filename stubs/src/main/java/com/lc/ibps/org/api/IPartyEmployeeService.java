package com.lc.ibps.org.api;

import java.util.Map;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.org.party.persistence.entity.PartyEmployeePo;
import com.lc.ibps.org.vo.IdKeyVo;

/**
 * 替身（stubs）：替代组织服务的员工接口。
 */
public interface IPartyEmployeeService {
	/** 按ID批量取员工：ID 到员工，找不到的ID不在结果中。 */
	APIResult<Map<String, PartyEmployeePo>> findByIdsAsMap(IdKeyVo vo);
}
