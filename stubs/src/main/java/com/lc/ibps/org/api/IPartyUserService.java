package com.lc.ibps.org.api;

import java.util.List;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

/**
 * 替身（stubs）：替代组织服务的用户接口。
 */
public interface IPartyUserService {
	APIResult<PartyUserPo> get(String id);

	/** 参与者（组织、角色等）的成员用户。 */
	APIResult<List<PartyUserPo>> findByPartyEntityId(String entityId);
}
