package com.lc.ibps.org.party.repository;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

/**
 * 替身（stubs）：组织服务用户表 PARTY_USER 的仓库。
 */
@Repository
public class PartyUserRepository extends AbstractRepository<PartyUserPo> {
	public PartyUserRepository() {
		super(PartyUserPo.class, "PARTY_USER");
	}

	public PartyUserPo getByAccount(String account) {
		return getBy("ACCOUNT_ = ?", account);
	}
}
