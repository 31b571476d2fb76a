/*
 * Stores one definition's XML text in defXml and has no ID field of its own. The row's identity
 * comes from the inherited base entity.
 */
package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * 流程定义 XML（表 BPM_DEFINE_XML）：id 即定义ID，defXml 为 BPMN 2.0 XML。
 */
public class BpmDefineXmlPo extends AbstractPo {
	private static final long serialVersionUID = 1L;

	private String defXml;

	public String getDefXml() {
		return defXml;
	}

	public void setDefXml(String defXml) {
		this.defXml = defXml;
	}
}
