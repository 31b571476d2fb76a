package com.lc.ibps.org.api;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

/**
 * 替身（stubs）：替代组织服务的用户接口。
 */
public interface IPartyUserService {
	APIResult<PartyUserPo> get(String id);
}
