package com.lc.ibps.bpmn.vo;

/**
 * 驳回到发起人请求。
 */
public class BpmActionRejectStarterVo extends BpmActionRejectVo {
}
