package com.lc.ibps.org.api;

import java.util.List;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.org.party.persistence.entity.PartyEntityPo;

/**
 * 替身（stubs）：替代组织服务的参与者接口。
 */
public interface IPartyEntityService {
	APIResult<List<PartyEntityPo>> findByUserId(String userId);

	APIResult<List<PartyEntityPo>> findByAccount(String account);

	APIResult<PartyEntityPo> get(String id);
}
