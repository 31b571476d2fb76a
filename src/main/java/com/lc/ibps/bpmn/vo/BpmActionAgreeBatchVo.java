package com.lc.ibps.bpmn.vo;

/**
 * 批量办理请求（同意）。
 */
public class BpmActionAgreeBatchVo extends BpmActionBatchVo {
}
