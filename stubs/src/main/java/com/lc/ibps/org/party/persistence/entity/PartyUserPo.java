package com.lc.ibps.org.party.persistence.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * 替身（stubs）：替代组织服务的用户（表 PARTY_USER）；isSuper 为 Y 时是超级管理员。
 */
public class PartyUserPo extends AbstractPo implements User {
	private static final long serialVersionUID = 1L;

	private String account;
	private String fullname;
	private String isSuper;

	@Override
	@JsonIgnore
	public String getUserId() {
		return id;
	}

	@Override
	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	@Override
	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public String getIsSuper() {
		return isSuper;
	}

	public void setIsSuper(String isSuper) {
		this.isSuper = isSuper;
	}

	@Override
	@JsonIgnore
	public boolean isSuper() {
		return "Y".equals(isSuper);
	}
}
