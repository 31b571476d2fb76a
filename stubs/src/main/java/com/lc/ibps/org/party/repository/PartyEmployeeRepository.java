package com.lc.ibps.org.party.repository;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.org.party.persistence.entity.PartyEmployeePo;

/**
 * 替身（stubs）：组织服务员工信息的仓库，查用户表 PARTY_USER。
 */
@Repository
public class PartyEmployeeRepository extends AbstractRepository<PartyEmployeePo> {
	public PartyEmployeeRepository() {
		super(PartyEmployeePo.class, "PARTY_USER");
	}
}
