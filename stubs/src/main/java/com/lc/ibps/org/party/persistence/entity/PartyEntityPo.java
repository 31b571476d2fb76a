package com.lc.ibps.org.party.persistence.entity;

import com.lc.ibps.api.base.model.PartyEntity;
import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * 替身（stubs）：替代组织服务的参与者（表 PARTY_ENTITY）：partyType 为 org、role、position 等；成员关系在 PARTY_ENTITY_USER。
 */
public class PartyEntityPo extends AbstractPo implements PartyEntity {
	private static final long serialVersionUID = 1L;

	private String name;
	private String partyType;
	private String parentId;

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getPartyType() {
		return partyType;
	}

	public void setPartyType(String partyType) {
		this.partyType = partyType;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
}
