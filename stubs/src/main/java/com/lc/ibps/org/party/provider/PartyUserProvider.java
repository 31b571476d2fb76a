package com.lc.ibps.org.party.provider;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.org.api.IPartyUserService;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;
import com.lc.ibps.org.party.repository.PartyEntityRepository;
import com.lc.ibps.org.party.repository.PartyUserRepository;

/**
 * 替身（stubs）：组织服务用户接口的本地实现，查 PARTY_USER 表。
 */
@Service
public class PartyUserProvider implements IPartyUserService {
	@Resource
	private PartyUserRepository partyUserRepository;
	@Resource
	private PartyEntityRepository partyEntityRepository;

	@Override
	public APIResult<PartyUserPo> get(String id) {
		APIResult<PartyUserPo> result = new APIResult<PartyUserPo>();
		result.setData(partyUserRepository.get(id));
		return result;
	}

	@Override
	public APIResult<List<PartyUserPo>> findByPartyEntityId(String entityId) {
		APIResult<List<PartyUserPo>> result = new APIResult<List<PartyUserPo>>();
		result.setData(partyUserRepository.findByIds(partyEntityRepository.findUserIds(entityId)));
		return result;
	}
}
