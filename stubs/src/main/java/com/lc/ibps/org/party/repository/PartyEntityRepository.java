package com.lc.ibps.org.party.repository;

import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.org.party.persistence.entity.PartyEntityPo;

/**
 * 替身（stubs）：组织服务参与者表 PARTY_ENTITY 与成员关系 PARTY_ENTITY_USER 的仓库。
 */
@Repository
public class PartyEntityRepository extends AbstractRepository<PartyEntityPo> {
	public PartyEntityRepository() {
		super(PartyEntityPo.class, "PARTY_ENTITY");
	}

	/** 用户所属的参与者。 */
	public List<PartyEntityPo> findByUserId(String userId) {
		return findBy("ID_ IN (SELECT ENTITY_ID_ FROM PARTY_ENTITY_USER WHERE USER_ID_ = ?) ORDER BY PARTY_TYPE_, ID_", userId);
	}

	/** 参与者的成员用户ID。 */
	public List<String> findUserIds(String entityId) {
		return jdbcTemplate.queryForList("SELECT USER_ID_ FROM PARTY_ENTITY_USER WHERE ENTITY_ID_ = ? ORDER BY USER_ID_", String.class, entityId);
	}
}
