package com.lc.ibps.org.party.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * 替身（stubs）：替代组织服务的员工信息，取自用户表 PARTY_USER：姓名（列 FULLNAME_，name 与 fullname 为同一值）、
 * 账号、头像（PHOTO_）与所属组（GROUP_ID_）。
 */
public class PartyEmployeePo extends AbstractPo {
	private static final long serialVersionUID = 1L;

	private String fullname;
	private String account;
	private String photo;
	private String groupId;

	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	/** 姓名，即 fullname。 */
	public String getName() {
		return fullname;
	}

	public void setName(String name) {
		this.fullname = name;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
}
