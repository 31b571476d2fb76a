package com.lc.ibps.base.fw.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;

/**
 * 替身（stubs）：替代平台框架的消息发送工具。消息不真正发出（不发短信、邮件或推送）：
 * 按模板发送时给每个接收人在站内信替身表 MSG_INNER 写一行（模板编码、接收人、变量的 JSON），并记日志；用户查该表即可读到。
 */
public class FwMessageUtil {
	private static final Logger LOGGER = LoggerFactory.getLogger(FwMessageUtil.class);
	private static final String RECEIVERS = "receivers";

	/** 单个接收人的发送变量：{"receivers": [{"id": 接收人ID, "name": 接收人名称}]}。 */
	public static Map<String, List<Map<String, String>>> buildSendMessageVariables(String receiverId, String receiverName) {
		Map<String, String> receiver = new LinkedHashMap<String, String>();
		receiver.put("id", receiverId);
		receiver.put("name", receiverName);
		List<Map<String, String>> receivers = new ArrayList<Map<String, String>>();
		receivers.add(receiver);
		Map<String, List<Map<String, String>>> variables = new HashMap<String, List<Map<String, String>>>();
		variables.put(RECEIVERS, receivers);
		return variables;
	}

	/** 按模板给 receivers 中 "receivers" 列出的每个接收人写一条站内信；没有接收人时不写。 */
	public static void sendMessageByTemplate(String templateCode, Map<String, List<Map<String, String>>> receivers, Map<String, Object> vars) {
		List<Map<String, String>> list = receivers == null ? null : receivers.get(RECEIVERS);
		if (list == null || list.isEmpty()) {
			LOGGER.warn("模板【{}】的消息没有接收人，未发送", templateCode);
			return;
		}
		String content = JacksonUtil.toJsonString(vars == null ? new HashMap<String, Object>() : vars);
		JdbcTemplate jdbcTemplate = AppUtil.getBean(JdbcTemplate.class);
		for (Map<String, String> receiver : list) {
			jdbcTemplate.update("INSERT INTO MSG_INNER (ID_, TEMPLATE_CODE_, RECEIVER_ID_, RECEIVER_NAME_, CONTENT_, CREATE_TIME_) VALUES (?, ?, ?, ?, ?, CURRENT_TIMESTAMP)",
					UniqueIdUtil.getId(), templateCode, receiver.get("id"), receiver.get("name"), content);
			LOGGER.info("站内信（替身）：模板【{}】发给【{}（{}）】：{}", templateCode, receiver.get("name"), receiver.get("id"), content);
		}
	}
}
