package com.lc.ibps.bpmn.vo;

/**
 * 任务办理请求（反对）。
 */
public class BpmActionOpposeVo extends BpmActionTaskVo {
}
