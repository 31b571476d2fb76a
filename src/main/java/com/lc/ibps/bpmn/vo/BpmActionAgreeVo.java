package com.lc.ibps.bpmn.vo;

/**
 * 任务办理请求（同意）。
 */
public class BpmActionAgreeVo extends BpmActionTaskVo {
}
