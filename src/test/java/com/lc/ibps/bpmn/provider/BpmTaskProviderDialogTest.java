/*
 * Exercises the task form-data, handling-dialog, add-signer and end-process endpoints against the
 * leave and meeting sample processes. Helpers start an instance as user 2, look up task IDs in
 * BPM_TASK and BPM_TASK_ASSIGN, and read the final status from BPM_INST_HIS. Each test drives the
 * process through provider calls and then checks the returned JSON and the database rows. toSign
 * moves a leave request past department approval, so the countersign tests begin at leaderSign.
 * dialogRules switches on the provider's jumpRangeEnabled field by reflection and restores it,
 * together with the jump-range row, in a finally block, so later tests see the default.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.ProviderTestSupport;

/**
 * 流程任务：任务表单数据、办理对话框、补签与终止流程。
 */
public class BpmTaskProviderDialogTest extends ProviderTestSupport {
	/**
	 * Endpoint names are appended to this prefix, so URL + "agree" gives "/bpm/task/agree".
	 */
	private static final String URL = "/bpm/task/";

	/**
	 * The injected provider is used only as the target of ReflectionTestUtils in dialogRules;
	 * requests go through the support class's send and call.
	 */
	@Resource
	private BpmTaskProvider bpmTaskProvider;

	private String start(String defKey, String data) throws Exception {
		// The instance is started as user 2 with the business data as a JSON string, and its ID is
		// read from /variables/proInstId.
		return send("2", "/bpm/inst/start", query("defKey", defKey, "data", data)).at("/variables/proInstId").asText();
	}

	private String task(String instId, String nodeId) {
		// queryForObject throws when no row or more than one row matches, so this only suits nodes
		// with a single task; countersign nodes use signTask instead.
		return jdbcTemplate.queryForObject("SELECT ID_ FROM BPM_TASK WHERE PROC_INST_ID_ = ? AND NODE_ID_ = ?", String.class, instId, nodeId);
	}

	/** 请假 5 天，部门审批同意后停在领导会签；返回实例ID。 */
	private String toSign() throws Exception {
		// A 5-day request is the case that agreeData shows routing to leaderSign rather than
		// straight to end.
		String instId = start("leave", "{\"days\":5}");
		// User 3 approves the department task, which creates the countersign tasks.
		send("3", URL + "agree", "{\"taskId\":\"" + task(instId, "deptApprove") + "\",\"actionName\":\"agree\"}");
		return instId;
	}

	/** 会签中指定用户的任务；没有时为 null。 */
	private String signTask(String instId, String userId) {
		// The join on assignments finds the task of one particular signer; if several rows match,
		// the first is returned.
		List<String> ids = jdbcTemplate.queryForList("SELECT T.ID_ FROM BPM_TASK T JOIN BPM_TASK_ASSIGN A ON A.TASK_ID_ = T.ID_ WHERE T.PROC_INST_ID_ = ? AND A.EXECUTOR_ = ?",
				String.class, instId, userId);
		return ids.isEmpty() ? null : ids.get(0);
	}

	private static List<String> nodeIds(JsonNode nodes) {
		List<String> ids = new ArrayList<String>();
		// Node IDs keep the order of the JSON array, because the assertions compare ordered lists.
		nodes.forEach(node -> ids.add(node.get("nodeId").asText()));
		return ids;
	}

	private String instStatus(String instId) {
		// The status is read from the history table; after completion the tests expect "end", and
		// after any kind of termination they expect "manualend".
		return jdbcTemplate.queryForObject("SELECT STATUS_ FROM BPM_INST_HIS WHERE ID_ = ?", String.class, instId);
	}

	@Test
	public void formDataForEntriesAndClients() throws Exception {
		String instId = start("leave", "{\"days\":5}");
		String taskId = task(instId, "deptApprove");
		JsonNode dealt = call("3", URL + "getFormData", "taskId", taskId, "actionEntry", "dealt").get("data");
		assertEquals("inner", dealt.get("formModelType").asText());
		assertTrue(dealt.get("boData").asText().contains("\"days\":5"));
		// An unsuspended task seen through the dealt entry carries five buttons.
		assertEquals(5, dealt.get("buttons").size());
		assertEquals("deptApprove", dealt.at("/attributes/nodeId").asText());
		assertFalse(dealt.at("/attributes/isEnd").asBoolean());
		// 任务挂起后，从审批入口进入只留查看类按钮；办理入口不过滤
		call("1", URL + "suspendProcess", "taskId", taskId);
		// Once the task is suspended, the approval entry drops all five buttons while the dealt
		// entry still returns them.
		assertEquals(0, call("3", URL + "getFormData", "taskId", taskId, "actionEntry", "approval").at("/data/buttons").size());
		assertEquals(5, call("3", URL + "getFormData", "taskId", taskId, "actionEntry", "dealt").at("/data/buttons").size());
		// FM：PC 端不带附件与系统，移动端带实例附件与所属系统
		send("2", "/bpm/instAttachment/save", "{\"instId\":\"" + instId + "\",\"attachmentId\":\"f-plan\",\"typeName\":\"方案\",\"sn\":1,\"seal\":\"N\"}");
		assertNull(call("3", URL + "getFormDataFm", "taskId", taskId).at("/data/attributes").get("attachments"));
		JsonNode mobile = call("3", URL + "getFormDataFm", "taskId", taskId, "isMobile", "true").at("/data/attributes");
		assertEquals("f-plan", mobile.at("/attachments/0/attachmentId").asText());
		assertEquals("办公系统", mobile.at("/system/name").asText());
		// 以 pdf 展示时不带表单，给出授权委托书名称，移动端另给出任务
		jdbcTemplate.update("UPDATE BPM_INST SET DISPLAY_FORM_TYPE_ = 'pdf', SQWJ_ID_ = 'file-sqwj' WHERE ID_ = ?", instId);
		JsonNode pdf = call("3", URL + "getFormDataFm", "taskId", taskId, "isMobile", "true").get("data");
		assertNull(pdf.get("formModel"));
		assertEquals("授权委托书.pdf", pdf.at("/attributes/sqwjName").asText());
		assertEquals("file-sqwj", pdf.at("/attributes/task/sqwjId").asText());
	}

	@Test
	public void agreeAndRejectDialogs() throws Exception {
		// User 3 saves a default statement for the oppose action, so the oppose dialog picks it up
		// as defaultCommonStatment.
		send("3", "/bpm/commonStatment/save", "{\"value\":\"不同意，理由不充分\",\"action\":\"oppose\",\"isDefault\":\"Y\"}");
		String instId = start("leave", "{\"days\":5}");
		String taskId = task(instId, "deptApprove");
		JsonNode dialog = call("3", URL + "toAgreeDialog", "taskIds", taskId, "actionName", "oppose").get("data");
		assertEquals("不同意，理由不充分", dialog.at("/defaultCommonStatment/value").asText());
		JsonNode agree = call("3", URL + "toAgree", "taskIds", taskId, "actionName", "agree").get("data");
		assertEquals("common,select", agree.get("jumpType").asText());
		assertFalse(agree.has("directHandlerSign"));
		// 选择路径：网关展开为其后的节点，各节点带可选人员
		JsonNode paths = send("3", URL + "agreeData", "{\"taskId\":\"" + taskId + "\",\"actionName\":\"agree\"}").get("variables");
		// outgoingNodes lists both nodes after the gateway, while pathOutgoingNodes keeps only
		// leaderSign, the branch this 5-day request takes.
		assertEquals(List.of("leaderSign", "end"), nodeIds(paths.get("outgoingNodes")));
		assertEquals(List.of("leaderSign"), nodeIds(paths.get("pathOutgoingNodes")));
		// Index 1 of the leaderSign candidate list is user 1, the same admin who later gets the
		// direct-handling flag.
		assertEquals("1", paths.at("/outgoingNodesUsersMapObject/leaderSign/1/id").asText());
		// 驳回：可回到办过的填写申请
		assertEquals(List.of("apply"), nodeIds(call("3", URL + "toReject", "taskId", taskId).at("/data/bpmExecUserNode")));
		for (String dialogName : new String[] { "toRejectStarter", "toRejectToPrevious", "toRejectToStart" }) {
			// The extra dialogName argument becomes the assertion message, so a failure names the
			// dialog that did not echo the task ID.
			assertEquals(taskId, call("3", URL + dialogName, "taskId", taskId).at("/data/taskId").asText(), dialogName);
		}
		// 会签任务：有直接处理特权的管理员可直接处理，王五没有
		send("3", URL + "agree", "{\"taskId\":\"" + taskId + "\",\"actionName\":\"agree\"}");
		// After department approval each signer has a task; the admin's dialog gets
		// directHandlerSign=true, while user 4's lacks the key altogether.
		assertTrue(call("1", URL + "toAgree", "taskIds", signTask(instId, "1"), "actionName", "agree").at("/data/directHandlerSign").asBoolean());
		assertFalse(call("4", URL + "toAgree", "taskIds", signTask(instId, "4"), "actionName", "agree").get("data").has("directHandlerSign"));
	}

	@Test
	public void addSignGivesNewSignerATask() throws Exception {
		String instId = toSign();
		String adminTask = signTask(instId, "1");
		// The add-sign dialog offers only the inner message type for this node.
		assertEquals("inner", call("1", URL + "toAddSignTask", "taskId", adminTask).at("/variables/messageTypes").asText());
		// The admin adds user 2 as a signer, which must create a new assignment and an inner
		// message carrying the reason.
		JsonNode added = send("1", URL + "doAddSignTask", "{\"taskId\":\"" + adminTask + "\",\"addSignTaskUserId\":\"2\",\"messageType\":\"inner\",\"addReason\":\"请张三一起会签\"}");
		assertEquals("加签成功", added.get("message").asText());
		String newTask = signTask(instId, "2");
		// Only the newest bpm-addSign message for user 2 is checked, so earlier runs' messages
		// cannot satisfy the assertion.
		assertTrue(jdbcTemplate.queryForObject("SELECT CONTENT_ FROM MSG_INNER WHERE TEMPLATE_CODE_ = 'bpm-addSign' AND RECEIVER_ID_ = '2' ORDER BY CREATE_TIME_ DESC LIMIT 1",
				String.class).contains("请张三一起会签"));
		// 三人都同意后会签通过，流程结束
		for (String id : new String[] { signTask(instId, "4"), adminTask, newTask }) {
			// Each agree is sent as that task's own assignee, as read from BPM_TASK_ASSIGN.
			String user = jdbcTemplate.queryForObject("SELECT EXECUTOR_ FROM BPM_TASK_ASSIGN WHERE TASK_ID_ = ?", String.class, id);
			assertEquals(200, send(user, URL + "agree", "{\"taskId\":\"" + id + "\",\"actionName\":\"agree\"}").get("state").asInt());
		}
		// The instance ends only after all three signers, including the one just added, have
		// agreed.
		assertEquals("end", instStatus(instId));
	}

	@Test
	public void endProcessInEveryForm() throws Exception {
		String first = start("leave", "{\"days\":2}");
		String taskId = task(first, "deptApprove");
		assertEquals(taskId, call("3", URL + "toEndProcess", "taskId", taskId).at("/data/taskId").asText());
		// Ending the process records the reason as the opinion on that task's approval row and
		// sends a bpm-endProcess inner message containing it.
		JsonNode ended = call("3", URL + "doEndProcess", "taskId", taskId, "messageType", "inner", "endReason", "不再需要");
		assertEquals("终止流程成功", ended.get("message").asText());
		assertEquals("manualend", instStatus(first));
		assertEquals("不再需要", jdbcTemplate.queryForObject("SELECT OPINION_ FROM BPM_APPROVE WHERE TASK_ID_ = ?", String.class, taskId));
		assertTrue(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM MSG_INNER WHERE TEMPLATE_CODE_ = 'bpm-endProcess' AND CONTENT_ LIKE '%不再需要%'", Integer.class) > 0);

		String second = start("leave", "{\"days\":2}");
		// Five separate instances cover the five termination routes: by task, per task, by
		// business key, per task list, and by the admin via stopProcess.
		call("3", URL + "doEndProcessForeach", "taskId", task(second, "deptApprove"), "endReason", "逐个终止");
		String third = start("leave", "{\"days\":2}");
		String bizKey = jdbcTemplate.queryForObject("SELECT BIZ_KEY_ FROM BPM_INST WHERE ID_ = ?", String.class, third);
		// The business key is read from BPM_INST because this route takes bizIds instead of task
		// IDs.
		send("3", URL + "doEndProcess/apply", "{\"bizIds\":\"" + bizKey + "\",\"endReason\":\"按业务终止\"}");
		String fourth = start("leave", "{\"days\":2}");
		send("3", URL + "doEndProcessForeach/apply", "{\"taskIds\":\"" + task(fourth, "deptApprove") + "\",\"endReason\":\"批量终止\"}");
		String fifth = start("leave", "{\"days\":2}");
		assertEquals(200, call("1", URL + "stopProcess", "instId", fifth, "userId", "1", "endReason", "管理员终止").get("state").asInt());
		for (String instId : new String[] { second, third, fourth, fifth }) {
			assertEquals("manualend", instStatus(instId), instId);
		}
	}

	@Test
	public void dialogRules() throws Exception {
		// The meeting process runs roomCheck and budgetCheck as parallel branches, so both tasks
		// exist right after start.
		String instId = start("meeting", "{}");
		String room = task(instId, "roomCheck");
		String budget = task(instId, "budgetCheck");
		// 跳转范围设置默认关闭：会议室确认配置的范围（只到结束）不生效，自由跳转可到开始与网关以外的所有节点
		JsonNode free = send("3", URL + "agreeData", "{\"taskId\":\"" + room + "\",\"actionName\":\"agree\"}").get("variables");
		assertEquals("Y", free.get("jumpTypeFree").asText());
		// With free jumping, every node except start and gateways is offered, including the
		// current roomCheck.
		assertEquals(List.of("fill", "roomCheck", "budgetCheck", "end"), nodeIds(free.get("allNodeDef")));
		assertEquals("4", free.at("/allNodeDefUsersMapObject/budgetCheck/0/id").asText());
		// 并行分支运行时不能驳回到发起人
		JsonNode parallel = call("3", URL + "toRejectStarter", "taskId", room);
		assertNotEquals(200, parallel.get("state").asInt());
		assertTrue(parallel.get("message").asText().contains("并行"));
		// 跳转范围打开时，驳回只到范围列出的节点：按节点ID整个比对，fill 不算在 refill 之内
		jdbcTemplate.update("UPDATE BPM_DEFINE_JUMP_RANGE SET REJECT_JUMP_RANGE_ = 'refill' WHERE ID_ = 'jr-meeting-room'");
		ReflectionTestUtils.setField(bpmTaskProvider, "jumpRangeEnabled", true);
		try {
			assertEquals(List.of(), nodeIds(call("3", URL + "toReject", "taskId", room).at("/data/bpmExecUserNode")));
		} finally {
			// The flag and the range row are restored even on failure, because the provider bean
			// and the table are shared by the other tests.
			ReflectionTestUtils.setField(bpmTaskProvider, "jumpRangeEnabled", false);
			jdbcTemplate.update("UPDATE BPM_DEFINE_JUMP_RANGE SET REJECT_JUMP_RANGE_ = 'fill' WHERE ID_ = 'jr-meeting-room'");
		}
		// 驳回类型为 forbidden 的节点：驳回对话框都拒绝
		for (String dialogName : new String[] { "toReject", "toRejectToPrevious", "toRejectToStart" }) {
			// budgetCheck's reject type is forbidden, so every reject dialog for it answers with
			// 该节点不允许驳回.
			assertTrue(call("4", URL + dialogName, "taskId", budget).get("message").asText().contains("该节点不允许驳回"), dialogName);
		}
		// 另一分支办完、本分支在汇聚前仍不能驳回到发起人
		send("4", URL + "agree", "{\"taskId\":\"" + budget + "\",\"actionName\":\"agree\"}");
		// Even after budgetCheck is done, roomCheck is still before the join, so rejecting to the
		// starter stays refused.
		assertNotEquals(200, call("3", URL + "toRejectStarter", "taskId", room).get("state").asInt());
		// 没有补签特权的王五：补签对话框与补签都被拒绝
		String signInst = toSign();
		String wangwuTask = signTask(signInst, "4");
		// The refusal still echoes the task ID in variables.
		JsonNode open = call("4", URL + "toAddSignTask", "taskId", wangwuTask);
		assertNotEquals(200, open.get("state").asInt());
		assertEquals(wangwuTask, open.at("/variables/taskId").asText());
		JsonNode add = send("4", URL + "doAddSignTask", "{\"taskId\":\"" + wangwuTask + "\",\"addSignTaskUserId\":\"2\",\"messageType\":\"inner\"}");
		assertNotEquals(200, add.get("state").asInt());
		// No task is created for user 2, which proves the refused add-sign had no side effect.
		assertNull(signTask(signInst, "2"));
		// 已不存在的任务、实例不能终止
		assertEquals(80002, call("3", URL + "doEndProcess", "taskId", "no-such-task", "endReason", "x").get("state").asInt());
		assertEquals("任务【no-such-task】不存在，可能已被处理", call("3", URL + "getFormData", "taskId", "no-such-task").get("message").asText());
		assertEquals(80008, call("1", URL + "stopProcess", "instId", "no-such-inst", "endReason", "x").get("state").asInt());
	}
}
