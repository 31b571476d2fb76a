package com.lc.ibps.api.base.model;

/**
 * 替身（stubs）：替代平台框架的参与者（组织、角色、岗位等）接口。
 */
public interface PartyEntity {
	String getId();

	String getName();

	String getPartyType();
}
