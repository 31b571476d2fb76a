/*
 * Saves a message-sending error record through /bpm/messageErr/ as user 1 and reads it back with
 * the query endpoint, filtered by TASK_ID_. A second record whose content is an object is refused
 * with state 80026, and its task id then finds no rows.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.ProviderTestSupport;

public class BpmMessageErrProviderTest extends ProviderTestSupport {
	@Test
	public void saveRecordDataAndQuery() throws Exception {
		// The unrelated field other does not stop the record from being saved.
		JsonNode saved = send("1", "/bpm/messageErr/saveRecordData", "{\"taskId\":\"me-t1\",\"messageType\":\"mail\",\"errMsg\":\"连接失败\",\"other\":1}");
		assertEquals("保存成功", saved.get("message").asText());
		JsonNode page = send("1", "/bpm/messageErr/query", query("TASK_ID_", "me-t1"));
		assertEquals(1, page.at("/data/page/totalCount").asInt());
		assertEquals("连接失败", page.at("/data/rows/0/errMsg").asText());
		// 取值类型不符时不保存
		JsonNode bad = send("1", "/bpm/messageErr/saveRecordData", "{\"taskId\":\"me-t2\",\"content\":{\"a\":1}}");
		assertEquals(80026, bad.get("state").asInt());
		assertEquals(0, send("1", "/bpm/messageErr/query", query("TASK_ID_", "me-t2")).at("/data/page/totalCount").asInt());
	}
}
