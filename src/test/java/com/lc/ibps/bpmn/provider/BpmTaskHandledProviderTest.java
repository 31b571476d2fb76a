/*
 * Stores handled-task records through /bpm/taskHandled/ as user 4 and queries them back. The query
 * lists only the caller's own records, filtered by substrings of the node or executor name, and
 * handledCount stays the caller's total whatever the filter.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.ProviderTestSupport;

public class BpmTaskHandledProviderTest extends ProviderTestSupport {
	private static final String URL = "/bpm/taskHandled/";

	@Test
	public void saveBatchSkipsExistingAndQueryFilters() throws Exception {
		send("4", URL + "save", "{\"id\":\"th1\",\"taskId\":\"t1\",\"executorId\":\"4\",\"executorName\":\"王五\",\"nodeName\":\"部门审批\"}");
		// The first batch entry repeats task t1 for executor 4 and is skipped, so only th2 is
		// added and the executor has two records.
		send("4", URL + "saveBatch", "[{\"taskId\":\"t1\",\"executorId\":\"4\",\"nodeName\":\"重复\"},{\"id\":\"th2\",\"taskId\":\"t2\",\"executorId\":\"4\",\"executorName\":\"王五\",\"nodeName\":\"总经理审批\"}]");
		assertEquals(2, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM BPM_TASK_HANDLED WHERE EXECUTOR_ID_ = '4'", Integer.class));
		// The nodeName filter matches a substring, so only th2 is listed, while handledCount still
		// counts both records.
		JsonNode page = send("4", URL + "query", query("nodeName", "经理"));
		assertEquals(1, page.at("/data/page/totalCount").asInt());
		assertEquals("th2", page.at("/data/rows/0/id").asText());
		assertEquals(2, page.at("/variables/handledCount").asInt());
		assertEquals(2, send("4", URL + "query", query("executorName", "王")).at("/data/page/totalCount").asInt());
		// 他人看不到
		assertEquals(0, send("3", URL + "query", query()).at("/data/page/totalCount").asInt());
		assertEquals("部门审批", call("4", URL + "get", "id", "th1").at("/data/nodeName").asText());
		call("4", URL + "remove", "id", "th1");
		assertTrue(call("4", URL + "get", "id", "th1").get("data").isNull());
	}
}
