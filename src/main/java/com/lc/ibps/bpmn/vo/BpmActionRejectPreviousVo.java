package com.lc.ibps.bpmn.vo;

/**
 * 驳回到上一步请求。
 */
public class BpmActionRejectPreviousVo extends BpmActionRejectVo {
}
