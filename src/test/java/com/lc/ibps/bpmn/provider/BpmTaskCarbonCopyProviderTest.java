/*
 * Creates carbon-copy records through /bpm/taskCarbonCopy/, one singly and two in a batch, then
 * lists, reads and removes them as receiver user 3. Paging and unread counts come back per
 * receiver, and reading a record through get or read changes the unread count.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.ProviderTestSupport;

public class BpmTaskCarbonCopyProviderTest extends ProviderTestSupport {
	private static final String URL = "/bpm/taskCarbonCopy/";

	@Test
	public void saveQueryGetReadRemove() throws Exception {
		// cc1 and cc2 go to user 3 and cc3 to user 4, so user 3 sees two records.
		send("1", URL + "save", "{\"id\":\"cc1\",\"subject\":\"抄送一\",\"receiverId\":\"3\",\"read\":\"N\"}");
		send("1", URL + "saveBatch", "[{\"id\":\"cc2\",\"subject\":\"抄送二\",\"receiverId\":\"3\",\"read\":\"N\"},{\"id\":\"cc3\",\"receiverId\":\"4\",\"read\":\"N\"}]");
		// 只列出当前用户收到的，并带各类数量；移动端带子系统
		JsonNode page = send("3", URL + "query", query("isMobile", "true"));
		assertEquals(2, page.at("/data/page/totalCount").asInt());
		assertEquals(2, page.at("/variables/carbonCopyCount").asInt());
		assertEquals(2, page.at("/variables/systems").size());
		// 查看明细即设为已读，返回的仍是读取前的状态
		assertEquals("N", call("3", URL + "get", "id", "cc1").at("/data/read").asText());
		assertEquals("Y", call("3", URL + "get", "id", "cc1").at("/data/read").asText());
		call("3", URL + "read", "id", "cc2");
		// Once cc1 has been opened and cc2 marked read, the unread count of user 3 falls to 0.
		assertEquals(0, send("3", URL + "query", query()).at("/variables/carbonCopyCount").asInt());
		call("3", URL + "remove", "id", "cc1");
		// A removed record can no longer be fetched with state 200.
		assertTrue(call("3", URL + "get", "id", "cc1").get("state").asInt() != 200);
	}
}
