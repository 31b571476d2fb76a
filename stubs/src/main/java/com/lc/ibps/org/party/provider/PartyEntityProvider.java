package com.lc.ibps.org.party.provider;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.org.api.IPartyEntityService;
import com.lc.ibps.org.party.persistence.entity.PartyEntityPo;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;
import com.lc.ibps.org.party.repository.PartyEntityRepository;
import com.lc.ibps.org.party.repository.PartyUserRepository;

/**
 * 替身（stubs）：组织服务参与者接口的本地实现，查 PARTY_ENTITY、PARTY_ENTITY_USER 表。
 */
@Service
public class PartyEntityProvider implements IPartyEntityService {
	@Resource
	private PartyEntityRepository partyEntityRepository;
	@Resource
	private PartyUserRepository partyUserRepository;

	@Override
	public APIResult<List<PartyEntityPo>> findByUserId(String userId) {
		APIResult<List<PartyEntityPo>> result = new APIResult<List<PartyEntityPo>>();
		result.setData(partyEntityRepository.findByUserId(userId));
		return result;
	}

	@Override
	public APIResult<List<PartyEntityPo>> findByAccount(String account) {
		PartyUserPo user = partyUserRepository.getByAccount(account);
		if (user == null) {
			APIResult<List<PartyEntityPo>> result = new APIResult<List<PartyEntityPo>>();
			result.setData(new ArrayList<PartyEntityPo>());
			return result;
		}
		return findByUserId(user.getId());
	}

	@Override
	public APIResult<PartyEntityPo> get(String id) {
		APIResult<PartyEntityPo> result = new APIResult<PartyEntityPo>();
		result.setData(partyEntityRepository.get(id));
		return result;
	}
}
