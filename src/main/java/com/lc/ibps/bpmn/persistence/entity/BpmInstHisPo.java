/*
 * A subclass with no members of its own, so it has exactly the properties of BpmInstPo.
 */
package com.lc.ibps.bpmn.persistence.entity;

/**
 * 已结束的流程实例（表 BPM_INST_HIS），字段同 BpmInstPo。
 */
public class BpmInstHisPo extends BpmInstPo {
	private static final long serialVersionUID = 1L;
}
