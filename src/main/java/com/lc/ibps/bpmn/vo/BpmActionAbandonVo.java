package com.lc.ibps.bpmn.vo;

/**
 * 任务办理请求（弃权）。
 */
public class BpmActionAbandonVo extends BpmActionTaskVo {
}
