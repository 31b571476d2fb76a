/*
 * Checks approval history end to end: a row is inserted through JDBC, then the query and get
 * endpoints return it.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.ProviderTestSupport;

public class BpmApproveHisProviderTest extends ProviderTestSupport {
	@Test
	public void queryAndGet() throws Exception {
		// Inserted directly so the test depends only on the read endpoints.
		jdbcTemplate.update("INSERT INTO BPM_APPROVE (ID_, PROC_INST_ID_, TASK_NAME_, STATUS_, AUDITOR_) VALUES ('ah1', 'inst-ah', '审批', 'agree', '2')");
		JsonNode page = send("2", "/bpm/approveHis/query", query("PROC_INST_ID_", "inst-ah"));
		// Exactly one row, so the filter on PROC_INST_ID_ reaches the database.
		assertEquals(1, page.at("/data/page/totalCount").asInt());
		assertEquals("agree", page.at("/data/rows/0/status").asText());
		assertEquals("审批", call("2", "/bpm/approveHis/get", "id", "ah1").at("/data/taskName").asText());
	}
}
