package com.lc.ibps.org.api;

/**
 * 替身（stubs）：替代组织服务的用户组接口；本服务只引用其类型，不调用其方法。
 */
public interface IPartyGroupService {
}
