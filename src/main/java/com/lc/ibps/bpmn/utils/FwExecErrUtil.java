/*
 * Turns a raw record map into a message-error entity through Jackson's convertValue, then clears
 * its ID and stamps the current time, so the row is saved with a fresh key and creation time.
 */
package com.lc.ibps.bpmn.utils;

import java.util.Date;
import java.util.Map;

import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.bpmn.persistence.entity.BpmMessageErrPo;

/**
 * 流程执行错误工具：由原始记录数据构造消息错误记录。
 */
public class FwExecErrUtil {
	/** 记录数据的键为 BpmMessageErrPo 的属性名，值类型不符时抛出异常；主键由保存时生成，时间为当前时间。 */
	public static BpmMessageErrPo buildBpmMessageErrPo(Map<String, Object> recordDataMap) {
		BpmMessageErrPo po = JacksonUtil.getMapper().convertValue(recordDataMap, BpmMessageErrPo.class);
		// Cleared even when the map carried an ID, so an earlier record's key is not reused.
		po.setId(null);
		po.setCreateTime(new Date());
		return po;
	}
}
