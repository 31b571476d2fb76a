/*
 * Repository for definition XML rows in BPM_DEFINE_XML; it adds no queries of its own and relies
 * on the generic AbstractRepository operations for the table named in its constructor.
 */
package com.lc.ibps.bpmn.repository;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmDefineXmlPo;

/**
 * 流程定义 XML 仓库（表 BPM_DEFINE_XML），按定义ID取。
 */
@Repository
public class BpmDefineXmlRepository extends AbstractRepository<BpmDefineXmlPo> {
	public BpmDefineXmlRepository() {
		super(BpmDefineXmlPo.class, "BPM_DEFINE_XML");
	}
}
