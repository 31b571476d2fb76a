package com.lc.ibps.base.framework.domain;

import java.util.List;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import com.lc.ibps.base.framework.repository.AbstractRepository;

/**
 * 替身（stubs）：替代平台框架的领域对象基类：保存（新增或更新）、批量新增与删除。
 */
public abstract class AbstractDomain<P extends AbstractPo> {
	protected abstract AbstractRepository<P> getRepository();

	public void save(P po) {
		if (StringUtil.isBlank(po.getId()) || getRepository().get(po.getId()) == null) {
			create(po);
		} else {
			update(po);
		}
	}

	public void create(P po) {
		getRepository().create(po);
	}

	public void update(P po) {
		getRepository().update(po);
	}

	public void createBatch(List<P> pos) {
		for (P po : pos) {
			create(po);
		}
	}

	public void deleteByIds(String... ids) {
		getRepository().deleteByIds(ids);
	}
}
