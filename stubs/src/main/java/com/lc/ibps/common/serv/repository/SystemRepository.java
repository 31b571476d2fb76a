package com.lc.ibps.common.serv.repository;

import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.common.serv.persistence.entity.SystemPo;

/**
 * 替身（stubs）：公共服务子系统表 COMMON_SYSTEM 的仓库。
 */
@Repository
public class SystemRepository extends AbstractRepository<SystemPo> {
	public SystemRepository() {
		super(SystemPo.class, "COMMON_SYSTEM");
	}

	public List<SystemPo> findOrdered() {
		return findBy("1 = 1 ORDER BY PARENT_ID_ NULLS FIRST, SN_");
	}

	public SystemPo getByAlias(String alias) {
		return getBy("ALIAS_ = ?", alias);
	}
}
