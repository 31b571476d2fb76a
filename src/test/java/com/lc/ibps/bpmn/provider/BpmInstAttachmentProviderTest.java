/*
 * Checks the instance attachment endpoints. The tests cover how save sets the seal flag, how query
 * and the tree treat sealed rows, and the rules of submitAttachment: replacing unsealed rows, the
 * serial number and note, and refusing a whole batch when any item lacks an ID.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.ProviderTestSupport;

public class BpmInstAttachmentProviderTest extends ProviderTestSupport {
	private static final String URL = "/bpm/instAttachment/";

	/**
	 * Counts all rows of one instance, sealed or not.
	 */
	private int count(String instId) {
		return count("BPM_INST_ATTACHMENT WHERE INST_ID_ = ?", instId);
	}

	@Test
	public void saveQueryTreeGetRemove() throws Exception {
		// 未给出的封存标记取列的默认值 N
		send("2", URL + "save", "{\"instId\":\"ia1\",\"attachmentId\":\"f1\",\"typeName\":\"合同\",\"sn\":1}");
		send("2", URL + "save", "{\"instId\":\"ia1\",\"attachmentId\":\"f2\",\"typeName\":\"合同\",\"sn\":2,\"seal\":\"Y\"}");
		// Saved with no type name, so the tree puts it in a second group.
		send("2", URL + "save", "{\"instId\":\"ia1\",\"attachmentId\":\"f3\"}");
		// 列表只含未封存的
		JsonNode page = send("2", URL + "query", query("INST_ID_", "ia1"));
		// f2 is sealed, so the three saves give two listed rows.
		assertEquals(2, page.at("/data/page/totalCount").asInt());
		JsonNode tree = call("2", URL + "getTreeData", "instId", "ia1").get("data");
		assertEquals("合同", tree.at("/0/name").asText());
		// The tree still includes the sealed f2: both contract rows sit under one node.
		assertEquals(2, tree.at("/0/children").size());
		assertEquals("f3", tree.at("/1/children/0/attachmentId").asText());
		// The ID is taken from the query result, so this is an unsealed row.
		String id = page.at("/data/rows/0/id").asText();
		assertEquals("ia1", call("2", URL + "get", "id", id).at("/data/instId").asText());
		call("2", URL + "remove", "ids", id);
		// Three rows minus the one removed; the sealed row remains.
		assertEquals(2, count("ia1"));
	}

	@Test
	public void submitAttachmentReplacesUnsealed() throws Exception {
		// Seeds one unsealed row, which submitAttachment should replace, and one sealed row, which
		// it should keep.
		jdbcTemplate.update("INSERT INTO BPM_INST_ATTACHMENT (ID_, INST_ID_, ATTACHMENT_ID_, SEAL_) VALUES ('old1', 'ia2', 'old', 'N'), ('old2', 'ia2', 'kept', 'Y')");
		// 二次转义的 JSON 数组文本也可解析
		String text = "[{\\\"Id\\\":\\\"a1\\\",\\\"Fl\\\":\\\"发票\\\",\\\"Flxh\\\":\\\"3\\\"},{\\\"Id\\\":\\\"a2\\\"}]";
		// Builds the body with MAPPER so the already escaped text is escaped once more as a JSON
		// string value.
		JsonNode result = send("2", URL + "submitAttachment", MAPPER.writeValueAsString(java.util.Map.of("instId", "ia2", "attachments", text, "note", "补充")));
		assertEquals(200, result.get("state").asInt());
		// old is removed and kept stays, and a1 and a2 are added: three rows.
		assertEquals(3, count("ia2"));
		// Flxh "3" becomes serial number 3.
		assertEquals((Integer) 3, jdbcTemplate.queryForObject("SELECT SN_ FROM BPM_INST_ATTACHMENT WHERE ATTACHMENT_ID_ = 'a1'", Integer.class));
		// Without Flxh the serial number is 0.
		assertEquals((Integer) 0, jdbcTemplate.queryForObject("SELECT SN_ FROM BPM_INST_ATTACHMENT WHERE ATTACHMENT_ID_ = 'a2'", Integer.class));
		// The request's note is stored on a2 as well, which has no fields of its own besides Id.
		assertEquals("补充", jdbcTemplate.queryForObject("SELECT NOTE_ FROM BPM_INST_ATTACHMENT WHERE ATTACHMENT_ID_ = 'a2'", String.class));
	}

	@Test
	public void submitAttachmentRules() throws Exception {
		// 实例ID为空被拒绝
		JsonNode blank = send("2", URL + "submitAttachment", "{\"attachments\":\"[{\\\"Id\\\":\\\"x\\\"}]\"}");
		// Any state other than 200 counts as refused.
		assertNotEquals(200, blank.get("state").asInt());
		// 不是数组的文本被跳过，仍返回成功
		assertEquals(200, send("2", URL + "submitAttachment", "{\"instId\":\"ia3\",\"attachments\":\"{}\"}").get("state").asInt());
		// 缺少 Id 时整批不保存
		JsonNode noId = send("2", URL + "submitAttachment", "{\"instId\":\"ia3\",\"attachments\":\"[{\\\"Id\\\":\\\"y\\\"},{\\\"Fl\\\":\\\"z\\\"}]\"}");
		assertNotEquals(200, noId.get("state").asInt());
		// The item with Id y was not saved either, so the batch is all or nothing.
		assertTrue(count("ia3") == 0);
	}
}
