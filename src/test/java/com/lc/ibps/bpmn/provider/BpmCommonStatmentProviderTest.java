/*
 * Exercises the common-phrase endpoints: save, get and remove; per-user visibility in query; and
 * the rules for default and latest phrases, including phrases with no action.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.ProviderTestSupport;

public class BpmCommonStatmentProviderTest extends ProviderTestSupport {
	private static final String URL = "/bpm/commonStatment/";

	/**
	 * Posts the phrase and then reads its ID back by text. queryForObject throws if two rows share
	 * the text, so every value a test saves must be unique in the table.
	 */
	private String save(String userId, String value, String action, String isDefault) throws Exception {
		// A null action goes out as JSON null, not as the string "null".
		String actionJson = action == null ? "null" : "\"" + action + "\"";
		send(userId, URL + "save", "{\"value\":\"" + value + "\",\"action\":" + actionJson + ",\"isDefault\":\"" + isDefault + "\"}");
		return jdbcTemplate.queryForObject("SELECT ID_ FROM BPM_COMMON_STATMENT WHERE VALUE_ = ?", String.class, value);
	}

	@Test
	public void saveGetRemove() throws Exception {
		String id = save("2", "保存后删除", "cs-a", "N");
		assertEquals("cs-a", call("2", URL + "get", "id", id).at("/data/action").asText());
		JsonNode removed = call("2", URL + "remove", "ids", id);
		assertEquals("删除常用语成功", removed.get("message").asText());
		// After removal, get answers with null data rather than an error.
		assertTrue(call("2", URL + "get", "id", id).get("data").isNull());
	}

	@Test
	public void queryShowsOwnRowsUnlessSuper() throws Exception {
		save("3", "李四的常用语", "cs-own", "N");
		save("4", "王五的常用语", "cs-own", "N");
		// User 3 sees only their own row of the two with action cs-own.
		assertEquals(1, send("3", URL + "query", query("ACTION_", "cs-own")).at("/data/page/totalCount").asInt());
		// User 1, the super administrator, sees both users' rows.
		assertEquals(2, send("1", URL + "query", query("ACTION_", "cs-own")).at("/data/page/totalCount").asInt());
	}

	@Test
	public void defaultLatestAndIncludeNull() throws Exception {
		String first = save("2", "默认一", "cs-def", "Y");
		// 先修改的不比后新建的新
		send("2", URL + "save", "{\"id\":\"" + first + "\",\"value\":\"默认一\",\"action\":\"cs-def\",\"isDefault\":\"Y\"}");
		String second = save("2", "默认二", "cs-def", "Y");
		// A phrase with no action, which queryIncludeNull must still list.
		save("2", "通用语", null, "N");
		// 新保存的默认替换旧的默认
		assertEquals("N", call("2", URL + "get", "id", first).at("/data/isDefault").asText());
		// curUser true limits the result to user 2's phrases.
		JsonNode result = send("2", URL + "queryIncludeNull", query("action", "cs-def", "curUser", "true"));
		// second was saved last as a default, so it is both the default and the latest.
		assertEquals(second, result.at("/variables/def/id").asText());
		assertEquals(second, result.at("/variables/latest/id").asText());
		// 未指定动作的常用语也在列表中
		assertEquals(3, result.at("/data/page/totalCount").asInt());

		// setDefault moves the default back to first and clears it on second.
		call("2", URL + "setDefault", "id", first);
		assertEquals(first, send("2", URL + "queryIncludeNull", query("action", "cs-def")).at("/variables/def/id").asText());
		assertEquals("N", call("2", URL + "get", "id", second).at("/data/isDefault").asText());

		// Only the enabled flag changes; the later get confirms it.
		call("2", URL + "updateEnabled", "id", first, "enabled", "N");
		assertEquals("N", call("2", URL + "get", "id", first).at("/data/enabled").asText());
	}
}
