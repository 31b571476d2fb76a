package com.lc.ibps.form.repository;

import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.framework.repository.AbstractRepository;

/**
 * 替身（stubs）：表单服务业务对象定义表 FORM_BO_DEF 的仓库。
 */
@Repository
public class BoDefRepository extends AbstractRepository<BoDefPo> {
	public BoDefRepository() {
		super(BoDefPo.class, "FORM_BO_DEF");
	}

	public BoDefPo getByCode(String code) {
		return getBy("CODE_ = ? ORDER BY VERSION_ DESC", code);
	}

	public BoDefPo getByFormKey(String formKey) {
		return getBy("FORM_KEY_ = ? ORDER BY VERSION_ DESC", formKey);
	}

	public List<BoDefPo> findByParentId(String parentId) {
		return findBy("PARENT_ID_ = ?", parentId);
	}
}
