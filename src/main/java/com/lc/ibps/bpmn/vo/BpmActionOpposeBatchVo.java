package com.lc.ibps.bpmn.vo;

/**
 * 批量办理请求（反对）。
 */
public class BpmActionOpposeBatchVo extends BpmActionBatchVo {
}
