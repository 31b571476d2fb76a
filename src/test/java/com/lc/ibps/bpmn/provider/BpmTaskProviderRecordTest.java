/*
 * Tests the task list query, single-task save, get and remove, locking, the entry pages, flow
 * image and node approval views, assignment, and suspend and recover. start creates one-day leave
 * requests as user 2, appending any extra start parameters after the fixed ones. taskOf assumes
 * one task per instance. row scans one user's task list and returns a missing node when the task
 * is absent, so visibility checks assert isMissingNode. Tests build their own instances. Manually
 * saved tasks are removed by ID at the end of the tests that create them.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.ProviderTestSupport;

/**
 * 流程任务：任务记录、入口页面、流程图与审批意见、指派、锁定与挂起。
 */
public class BpmTaskProviderRecordTest extends ProviderTestSupport {
	private static final String URL = "/bpm/task/";

	/** 张三发起请假（1 天），返回实例ID；任务停在部门审批（李四）。 */
	private String start(String... params) throws Exception {
		// The four fixed entries come first and the caller's pairs follow. For example,
		// start("sysAlias", "oa", "bizForm", "leaveBiz") builds an eight-entry array.
		String[] all = new String[params.length + 4];
		System.arraycopy(new String[] { "defKey", "leave", "data", "{\"days\":1}" }, 0, all, 0, 4);
		System.arraycopy(params, 0, all, 4, params.length);
		return send("2", "/bpm/inst/start", query(all)).at("/variables/proInstId").asText();
	}

	private String taskOf(String instId) {
		// queryForObject needs exactly one row, so this only fits instances sitting at a
		// single-task node such as deptApprove.
		return jdbcTemplate.queryForObject("SELECT ID_ FROM BPM_TASK WHERE PROC_INST_ID_ = ?", String.class, instId);
	}

	/** 用户的任务列表中该任务那一行；没有时为缺失节点。 */
	private JsonNode row(String userId, String taskId, String... params) throws Exception {
		// Only the rows in the returned data are searched; a task outside them is treated as not
		// visible.
		for (JsonNode row : send(userId, URL + "query", query(params)).at("/data/rows")) {
			if (taskId.equals(row.get("id").asText())) {
				return row;
			}
		}
		// A missing node rather than null lets callers chain isMissingNode or get without null
		// checks.
		return MAPPER.missingNode();
	}

	@Test
	public void queryFillsIconsAvatarAndCounts() throws Exception {
		// The starter's photo is set before starting, so the row can carry it as
		// instCreatorAvatar.
		jdbcTemplate.update("UPDATE PARTY_USER SET PHOTO_ = 'zs.png' WHERE ID_ = '2'");
		String taskId = taskOf(start());
		JsonNode row = row("3", taskId);
		assertEquals("icon-leave", row.get("icon").asText());
		assertEquals("#1890ff", row.get("iconBgColor").asText());
		assertEquals("2", row.get("instCreatorId").asText());
		assertEquals("zs.png", row.get("instCreatorAvatar").asText());
		// The admin reads user 3's list through the userId parameter. User 4, passing no userId,
		// gets a list without the task.
		JsonNode byUser = send("1", URL + "queryByUserId", query("userId", "3"));
		assertTrue(byUser.at("/data/rows").toString().contains(taskId));
		assertFalse(send("4", URL + "queryByUserId", query()).at("/data/rows").toString().contains(taskId));
	}

	@Test
	public void queryShowsCandidatesTasksAndSuperSeesAll() throws Exception {
		String instId = start();
		String taskId = taskOf(instId);
		// Only the candidate (3) and the admin (1) see the new task; the other user (4) and the
		// starter (2) do not.
		assertFalse(row("3", taskId).isMissingNode());
		assertTrue(row("4", taskId).isMissingNode());
		assertTrue(row("2", taskId).isMissingNode());
		assertFalse(row("1", taskId).isMissingNode());
		// 指派给王五后他本人是候选人
		assertEquals("指派成功", call("1", URL + "assignee", "taskId", taskId, "userId", "4").get("message").asText());
		assertEquals("4", jdbcTemplate.queryForObject("SELECT EXECUTOR_ FROM BPM_TASK_ASSIGN WHERE TASK_ID_ = ?", String.class, taskId));
		assertFalse(row("4", taskId).isMissingNode());
		assertTrue(row("3", taskId).isMissingNode());
		assertEquals("4", call("3", URL + "nodeExecutor", "instId", instId, "nodeId", "deptApprove").at("/data/data/0/qualifiedExecutor/0/id").asText());
		// 状态参数
		assertFalse(row("4", taskId, "status", "pending").isMissingNode());
		assertTrue(row("4", taskId, "status", "other").isMissingNode());
	}

	@Test
	public void logicSwitchGivesOneCountPerTask() throws Exception {
		String a = start(), b = start(), c = start();
		for (String inst : new String[] { a, b }) {
			// Both a and b get one reject row and one rejectToStart row, so b's rejectTimes counts
			// 2.
			jdbcTemplate.update("INSERT INTO BPM_APPROVE (ID_, PROC_INST_ID_, STATUS_) VALUES (?, ?, 'reject')", inst + "-r", inst);
			jdbcTemplate.update("INSERT INTO BPM_APPROVE (ID_, PROC_INST_ID_, STATUS_) VALUES (?, ?, 'rejectToStart')", inst + "-s", inst);
		}
		// Reminders come from user 3 on a and from user 4 on b. In user 3's list, only a shows
		// remindTimes.
		jdbcTemplate.update("INSERT INTO BPM_TASK_REMINDER_REC (ID_, PROC_INST_ID_, USER_ID_) VALUES (?, ?, '3')", a + "-m", a);
		jdbcTemplate.update("INSERT INTO BPM_TASK_REMINDER_REC (ID_, PROC_INST_ID_, USER_ID_) VALUES (?, ?, '4')", b + "-m", b);
		for (String inst : new String[] { b, c }) {
			call("1", URL + "suspendProcess", "taskId", taskOf(inst));
		}
		// The assertions expect one filled count per row. a has reminders and rejects, and only
		// remindTimes is filled. b has rejects and is suspended, and only rejectTimes is filled. c
		// shows suspendTimes.
		JsonNode ra = row("3", taskOf(a)), rb = row("3", taskOf(b)), rc = row("3", taskOf(c));
		assertEquals(1, ra.get("remindTimes").asInt());
		assertTrue(ra.get("rejectTimes").isNull());
		assertTrue(rb.get("remindTimes").isNull());
		assertEquals(2, rb.get("rejectTimes").asInt());
		assertTrue(rb.get("suspendTimes").isNull());
		assertEquals(1, rc.get("suspendTimes").asInt());
		// 手工保存、未给挂起状态的任务按未挂起计
		send("1", URL + "save", "{\"id\":\"sw-s\",\"name\":\"手工\",\"procInstId\":\"" + c + "\"}");
		assertEquals(200, send("1", URL + "query", query()).get("state").asInt());
		call("1", URL + "remove", "ids", "sw-s");
	}

	@Test
	public void getSaveSaveBatchRemove() throws Exception {
		// An empty ID still answers 200, with null data.
		JsonNode blank = call("1", URL + "get", "id", "");
		assertEquals(200, blank.get("state").asInt());
		assertTrue(blank.get("data").isNull());
		assertEquals("保存任务成功", send("1", URL + "save", "{\"id\":\"rec-1\",\"name\":\"手工任务\"}").get("message").asText());
		assertEquals("手工任务", call("1", URL + "get", "id", "rec-1").at("/data/name").asText());
		// Saving an existing ID updates that row's name instead of adding another.
		send("1", URL + "save", "{\"id\":\"rec-1\",\"name\":\"改名\"}");
		assertEquals("改名", call("1", URL + "get", "id", "rec-1").at("/data/name").asText());
		send("1", URL + "saveBatch", "[{\"id\":\"rec-2\",\"name\":\"二\"},{\"id\":\"rec-3\",\"name\":\"三\"}]");
		assertEquals("三", call("1", URL + "get", "id", "rec-3").at("/data/name").asText());
		// remove takes a comma-separated list; the count check confirms that all three rows are
		// gone.
		assertEquals("删除任务成功", call("1", URL + "remove", "ids", "rec-1,rec-2,rec-3").get("message").asText());
		assertEquals(0, (int) jdbcTemplate.queryForObject("SELECT COUNT(*) FROM BPM_TASK WHERE ID_ LIKE 'rec-%'", Integer.class));
	}

	@Test
	public void entryPagesLockAndUnlock() throws Exception {
		String taskId = taskOf(start());
		assertEquals("锁定成功", call("3", URL + "lock", "taskId", taskId).get("message").asText());
		// From the admin's doNext the lock holder is 3 and the entry is approval, while toStart
		// for the same task reports dealt.
		JsonNode next = call("1", URL + "doNext", "taskId", taskId).get("data");
		assertEquals("3", next.get("lockUser").asText());
		assertEquals("0", next.get("suspendState").asText());
		assertEquals("approval", next.get("actionEntry").asText());
		assertEquals("dealt", call("3", URL + "toStart", "taskId", taskId).at("/data/actionEntry").asText());
		// 他人持有时不能锁定、不能解锁；超级管理员可以解锁
		assertEquals(80001, call("4", URL + "lock", "taskId", taskId).get("state").asInt());
		assertEquals(80001, call("4", URL + "unlock", "taskId", taskId).get("state").asInt());
		assertEquals("解锁成功", call("1", URL + "unlock", "taskId", taskId).get("message").asText());
		// After the admin unlocks, lockUser reads as empty.
		assertEquals("", call("1", URL + "doNext", "taskId", taskId).at("/data/lockUser").asText());
		// 本人锁定的可以本人解锁
		call("4", URL + "lock", "taskId", taskId);
		assertEquals("解锁成功", call("4", URL + "unlock", "taskId", taskId).get("message").asText());
		// toStart on an unknown task ID still returns suspendState "0".
		assertEquals("0", call("1", URL + "toStart", "taskId", "none").at("/data/suspendState").asText());
	}

	@Test
	public void flowImageNodeApprovalAndExecutor() throws Exception {
		// The instance is started inline because the test also needs bizKey from the start
		// response.
		JsonNode started = send("2", "/bpm/inst/start", query("defKey", "leave", "data", "{\"days\":1}"));
		String instId = started.at("/variables/proInstId").asText(), bizKey = started.at("/variables/bizKey").asText();
		String taskId = taskOf(instId);
		JsonNode image = call("3", URL + "flowImage", "taskId", taskId).get("data");
		assertEquals(instId, image.get("instId").asText());
		assertTrue(image.at("/bpmDefLayout/listLayout").size() > 0);
		assertTrue(image.get("statusColorList").size() > 0);
		// The approval view is requested by task ID, by instance ID and by business key, and all
		// three must resolve to the same instance.
		for (String[] by : new String[][] { { "taskId", taskId }, { "instId", instId }, { "bizKey", bizKey } }) {
			JsonNode approval = call("3", URL + "nodeApproval", by[0], by[1], "nodeId", "deptApprove").get("data");
			assertEquals(instId, approval.get("instId").asText());
			assertEquals(1, approval.get("data").size());
			assertEquals(5, approval.get("bpmNodeUserShowCount").asInt());
		}
		JsonNode executor = call("3", URL + "nodeExecutor", "instId", instId, "nodeId", "deptApprove").get("data");
		assertFalse(executor.get("hasApproval").asBoolean());
		String approvalId = executor.at("/data/0/id").asText();
		// Passing the approval ID taken from the first response switches hasApproval to true and
		// returns the qualified group name.
		JsonNode qualified = call("3", URL + "nodeExecutor", "instId", instId, "nodeId", "deptApprove", "approvalId", approvalId).get("data");
		assertTrue(qualified.get("hasApproval").asBoolean());
		assertEquals("部门经理", qualified.at("/data/0/name").asText());
	}

	@Test
	public void suspendAndRecover() throws Exception {
		String inst = start(), other = start();
		String taskId = taskOf(inst), otherTask = taskOf(other);
		assertEquals("挂起成功", call("1", URL + "suspendProcess", "taskId", taskId).get("message").asText());
		// The status here comes from BPM_INST, the running table, not the history table that the
		// dialog tests read.
		assertEquals("suspend", status(inst));
		assertEquals("1", call("1", URL + "doNext", "taskId", taskId).at("/data/suspendState").asText());
		assertEquals("恢复成功", call("1", URL + "recoverProcess", "taskId", taskId).get("message").asText());
		assertEquals("running", status(inst));
		assertEquals("0", call("1", URL + "toStart", "taskId", taskId).at("/data/suspendState").asText());
		call("1", URL + "batchSuspendProcess", "taskIds", taskId + "," + otherTask);
		assertEquals("suspend", status(other));
		// The batch call suspends both tasks; SUSPEND_STATE_ "1" on both rows confirms it.
		assertEquals(2, (int) jdbcTemplate.queryForObject("SELECT COUNT(*) FROM BPM_TASK WHERE ID_ IN (?, ?) AND SUSPEND_STATE_ = '1'", Integer.class, taskId, otherTask));
		call("1", URL + "batchRecoverProcess", "taskIds", taskId + "," + otherTask);
		assertEquals("running", status(inst));
		assertEquals("running", status(other));
		// Suspending an unknown task gives state 80001.
		assertEquals(80001, call("1", URL + "suspendProcess", "taskId", "none").get("state").asInt());
	}

	private String status(String instId) {
		return jdbcTemplate.queryForObject("SELECT STATUS_ FROM BPM_INST WHERE ID_ = ?", String.class, instId);
	}

	@Test
	public void nodeOfSystemBiz() throws Exception {
		// The instance is started with a system alias and a business form, so nodeOfSystemBiz can
		// find its node names.
		start("sysAlias", "oa", "bizForm", "leaveBiz");
		JsonNode names = call("1", URL + "nodeOfSystemBiz", "sysAlias", "oa", "bizForm", "leaveBiz").get("data");
		assertTrue(names.toString().contains("部门审批"));
		// The same form under another alias returns an empty list.
		assertEquals(0, call("1", URL + "nodeOfSystemBiz", "sysAlias", "hr", "bizForm", "leaveBiz").get("data").size());
	}
}
