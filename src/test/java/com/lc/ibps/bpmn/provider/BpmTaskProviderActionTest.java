/*
 * Drives the task actions under /bpm/task/ against the leave process and confirms each action's
 * effect through engine tables read with JDBC. act builds the JSON request for an action from the
 * endpoint name plus extra fields, and the task, ended and status helpers read the node a task
 * waits at, whether the instance has moved to history, and the latest recorded result. Most
 * actions run as the user who holds the task, and async endpoints are confirmed by polling with
 * await. Several tests chain actions on one instance, so each step depends on where the previous
 * one left the process.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.ProviderTestSupport;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.bpmn.utils.BpmUtil;

/**
 * 任务办理动作：办结、保存、驳回、撤回、触发与附件，以及办理前的检查。
 * 请假流程：部门审批（李四）→ 天数大于 3 时领导会签（王五、管理员）→ 结束。
 */
public class BpmTaskProviderActionTest extends ProviderTestSupport {
	private static final String URL = "/bpm/task/";

	/** 以张三启动请假流程，返回实例ID。 */
	private String start(int days) throws Exception {
		return send("2", "/bpm/inst/start", query("defKey", "leave", "data", "{\"days\":" + days + "}")).at("/variables/proInstId").asText();
	}

	/** 实例在该节点上的任务（按创建先后）。 */
	private List<String> tasks(String instId, String nodeId) {
		// Ordered by creation time, then by id, so the order stays fixed when two tasks share a
		// creation time.
		return jdbcTemplate.queryForList("SELECT ID_ FROM BPM_TASK WHERE PROC_INST_ID_ = ? AND NODE_ID_ = ? ORDER BY CREATE_TIME_, ID_", String.class, instId, nodeId);
	}

	private String task(String instId, String nodeId) {
		List<String> ids = tasks(instId, nodeId);
		// Returns null rather than failing when the node has no task, so await conditions can poll
		// until one appears.
		return ids.isEmpty() ? null : ids.get(0);
	}

	private boolean ended(String instId) {
		// An instance counts as ended once its id is in the history table.
		return count("BPM_INST_HIS WHERE ID_ = ?", instId) == 1;
	}

	private String status(String taskId) {
		// Takes the most recently completed non-pending record of the task; queryForObject fails
		// if there is none.
		return jdbcTemplate.queryForObject("SELECT STATUS_ FROM BPM_APPROVE WHERE TASK_ID_ = ? AND STATUS_ <> 'pending' ORDER BY COMPLETE_TIME_ DESC LIMIT 1", String.class, taskId);
	}

	private JsonNode act(String userId, String action, String taskId, String... extra) throws Exception {
		// Derives the action name from the endpoint: "rejectToStarterAsync" loses Async to become
		// "rejectToStarter", then maps to "rejectToStart"; "revokeAsync" becomes "revoke".
		String actionName = action.replace("Async", "").replace("rejectToStarter", "rejectToStart");
		StringBuilder body = new StringBuilder("{\"taskId\":\"" + taskId + "\",\"actionName\":\"" + actionName + "\"");
		// extra holds name and value pairs; each value is written as a JSON string, so form data
		// reaches the server as JSON text. An odd count would read past the end of the array.
		for (int i = 0; i < extra.length; i += 2) {
			body.append(",\"").append(extra[i]).append("\":").append(MAPPER.writeValueAsString(extra[i + 1]));
		}
		return send(userId, URL + action, body.append("}").toString());
	}

	@Test
	public void agreeFollowsGatewayAndSignEndsInstance() throws Exception {
		String shortLeave = start(2);
		// Two days do not reach leaderSign, so agreeing at dept approval ends the instance.
		act("3", "agree", task(shortLeave, "deptApprove"), "opinion", "同意", "data", "{\"days\":2,\"__form_opinion\":{\"deptOpinion\":\"表单意见\"}}");
		assertTrue(ended(shortLeave));
		// 表单意见取代请求的意见，表单数据不再带意见块
		assertEquals("表单意见:deptOpinion", jdbcTemplate.queryForObject("SELECT OPINION_ || ':' || OPINION_IDENTITY_ FROM BPM_APPROVE WHERE PROC_INST_ID_ = ? AND TASK_KEY_ = 'deptApprove'", String.class, shortLeave));
		String bizKey = jdbcTemplate.queryForObject("SELECT BIZ_KEY_ FROM BPM_INST_HIS WHERE ID_ = ?", String.class, shortLeave);
		assertFalse(jdbcTemplate.queryForObject("SELECT DATA_ FROM FORM_BO_DATA WHERE ID_ = ?", String.class, bizKey).contains("__form_opinion"));
		// Completing the task also leaves exactly one handled record for user 3.
		assertEquals(1, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM BPM_TASK_HANDLED WHERE TASK_ID_ IN (SELECT TASK_ID_ FROM BPM_APPROVE WHERE PROC_INST_ID_ = ?) AND EXECUTOR_ID_ = '3'", Integer.class, shortLeave));

		String longLeave = start(5);
		send("3", URL + "agreeAsync", "{\"taskId\":\"" + task(longLeave, "deptApprove") + "\",\"actionName\":\"agree\"}");
		// Five days lead to leaderSign, which opens one task per countersigner: two.
		await(() -> tasks(longLeave, "leaderSign").size() == 2);
		// 会签：每票计入，全部投完且无反对票为通过
		String signOf4 = jdbcTemplate.queryForObject("SELECT T.ID_ FROM BPM_TASK T JOIN BPM_TASK_ASSIGN A ON A.TASK_ID_ = T.ID_ WHERE T.PROC_INST_ID_ = ? AND A.EXECUTOR_ = '4'", String.class, longLeave);
		act("4", "agree", signOf4);
		assertFalse(ended(longLeave));
		// After user 4 has voted, the remaining sign task is the earliest; user 1 abandons it, and
		// with no opposing vote the sign passes and the instance ends.
		act("1", "abandon", task(longLeave, "leaderSign"));
		assertTrue(ended(longLeave));
	}

	@Test
	public void completeAndBatchVariants() throws Exception {
		String a = start(1);
		// complete takes query parameters, while the agree endpoints take a JSON body.
		send("3", URL + "complete", query("taskId", task(a, "deptApprove"), "actionName", "agree", "data", "{\"days\":1}"));
		assertTrue(ended(a));
		String b = start(1);
		send("3", URL + "completeAsync", query("taskId", task(b, "deptApprove"), "actionName", "agree"));
		await(() -> ended(b));
		String c = start(1);
		String d = start(1);
		// taskIds is a comma-separated list, here two one-day instances finished in one call.
		send("3", URL + "completeBatch", query("taskIds", task(c, "deptApprove") + "," + task(d, "deptApprove"), "actionName", "agree"));
		assertTrue(ended(c) && ended(d));
		String e = start(1);
		send("3", URL + "completeBatchAsync", query("taskIds", task(e, "deptApprove"), "actionName", "agree"));
		await(() -> ended(e));
		String f = start(1);
		String g = start(1);
		send("3", URL + "agreeBatch", "{\"taskIds\":\"" + task(f, "deptApprove") + "\",\"actionName\":\"agree\"}");
		send("3", URL + "agreeBatchAsync", "{\"taskIds\":\"" + task(g, "deptApprove") + "\",\"actionName\":\"agree\"}");
		await(() -> ended(f) && ended(g));
		String h = start(1);
		String i = start(1);
		send("3", URL + "opposeBatch", "{\"taskIds\":\"" + task(h, "deptApprove") + "\",\"actionName\":\"oppose\"}");
		send("3", URL + "opposeBatchAsync", "{\"taskIds\":\"" + task(i, "deptApprove") + "\",\"actionName\":\"oppose\"}");
		await(() -> ended(h) && ended(i));
		// Opposing at dept approval also ends a one-day instance, and the record keeps status
		// oppose.
		assertEquals("oppose", jdbcTemplate.queryForObject("SELECT STATUS_ FROM BPM_APPROVE WHERE PROC_INST_ID_ = ? AND TASK_KEY_ = 'deptApprove'", String.class, h));
	}

	@Test
	public void opposeAbandonAndFmVariants() throws Exception {
		String a = start(1);
		String at = task(a, "deptApprove");
		act("3", "oppose", at);
		assertEquals("oppose", status(at));
		String b = start(1);
		act("3", "opposeAsync", task(b, "deptApprove"));
		String c = start(1);
		act("3", "abandonAsync", task(c, "deptApprove"));
		await(() -> ended(b) && ended(c));
		String d = start(1);
		String dt = task(d, "deptApprove");
		act("3", "abandon", dt);
		assertEquals("abandon", status(dt));
		// 按实例办理：不直接办结时只记一条同意记录，任务保留
		String e = start(1);
		// transport false only records an agree result and leaves the task open; the second call
		// with transport true completes it.
		send("3", URL + "agreeFm", "{\"instId\":\"" + e + "\",\"transport\":false,\"opinion\":\"已阅\"}");
		assertEquals("agree", status(task(e, "deptApprove")));
		send("3", URL + "agreeFm", "{\"instId\":\"" + e + "\",\"transport\":true,\"actionName\":\"agree\"}");
		assertTrue(ended(e));
		// 办理数据：办理前按节点返回跳转方式与路径
		String f = start(1);
		JsonNode data = send("3", URL + "agreeData", "{\"taskId\":\"" + task(f, "deptApprove") + "\",\"actionName\":\"agree\",\"busData\":\"{}\"}");
		assertEquals("Y", data.at("/variables/jumpTypeSelect").asText());
		assertEquals(1, data.at("/variables/success").asInt());
		JsonNode fm = send("3", URL + "agreeDataFm", "{\"taskId\":\"" + task(f, "deptApprove") + "\",\"actionName\":\"agree\",\"busData\":\"{}\"}").get("variables");
		assertEquals(1, fm.get("success").asInt());
		// 没有数据可判断连线时，网关后的节点都可选
		assertEquals("leaderSign,end", fm.at("/paths/0/nodeId").asText() + "," + fm.at("/paths/1/nodeId").asText());
	}

	@Test
	public void saveKeepsTaskAndStoresData() throws Exception {
		String a = start(1);
		String at = task(a, "deptApprove");
		String bizKey = jdbcTemplate.queryForObject("SELECT BIZ_KEY_ FROM BPM_INST WHERE ID_ = ?", String.class, a);
		// The data is JSON text inside the JSON body, hence the double escaping.
		send("3", URL + "saveAction", "{\"taskId\":\"" + at + "\",\"data\":\"{\\\"days\\\":1,\\\"reason\\\":\\\"补充\\\"}\"}");
		// Saving keeps the same task open while writing the form data to the business key's row.
		assertEquals(at, task(a, "deptApprove"));
		assertTrue(jdbcTemplate.queryForObject("SELECT DATA_ FROM FORM_BO_DATA WHERE ID_ = ?", String.class, bizKey).contains("补充"));
		send("3", URL + "saveAsync", "{\"taskId\":\"" + at + "\",\"data\":\"{\\\"reason\\\":\\\"异步\\\"}\"}");
		await(() -> jdbcTemplate.queryForObject("SELECT DATA_ FROM FORM_BO_DATA WHERE ID_ = ?", String.class, bizKey).contains("异步"));
		// saveFm addresses the instance rather than a task and is sent as the starter.
		send("2", URL + "saveFm", "{\"instId\":\"" + a + "\",\"data\":\"{\\\"reason\\\":\\\"外部\\\"}\"}");
		assertTrue(jdbcTemplate.queryForObject("SELECT DATA_ FROM FORM_BO_DATA WHERE ID_ = ?", String.class, bizKey).contains("外部"));
	}

	@Test
	public void rejectRevokeAndBackHand() throws Exception {
		String a = start(5);
		// 撤回：上一步的办理人是最近办结任务的人，只记动作的上传附件不算
		send("1", URL + "uploadAtta", "{\"taskId\":\"" + task(a, "deptApprove") + "\",\"bpmInstAttachmentVos\":[{\"attachmentId\":\"f-r\"}]}");
		act("3", "agree", task(a, "deptApprove"));
		// Revoking from leaderSign as the dept approver succeeds despite the earlier attachment
		// upload by user 1.
		assertEquals(200, act("3", "revoke", task(a, "leaderSign")).get("state").asInt());
		act("3", "agree", task(a, "deptApprove"));
		// 按原路返回：从会签驳回到填写申请，重新提交后直接回到会签，不再经过部门审批
		act("4", "reject", task(a, "leaderSign"), "destination", "apply", "backHandMode", "direct");
		// The direct back-hand mode removes both sign tasks.
		assertTrue(tasks(a, "leaderSign").isEmpty());
		act("2", "agree", task(a, "apply"));
		assertEquals(2, tasks(a, "leaderSign").size());
		assertTrue(tasks(a, "deptApprove").isEmpty());
		// 撤回：上一步（重新提交）的办理人把下一节点的任务收回，他人不能撤回
		assertEquals(80005, act("3", "revoke", task(a, "leaderSign")).get("state").asInt());
		// The starter revokes the sign tasks back to apply, which gets exactly one new task.
		act("2", "revoke", task(a, "leaderSign"), "destination", "apply");
		assertEquals(1, tasks(a, "apply").size());
		act("2", "agree", task(a, "apply"));
		// Resubmitting without the direct mode passes through deptApprove again, so this revoke
		// starts from there.
		act("2", "revokeAsync", task(a, "deptApprove"), "destination", "apply");
		await(() -> task(a, "apply") != null);
		act("2", "agree", task(a, "apply"));
		act("3", "rejectToStarter", task(a, "deptApprove"));
		act("2", "agree", task(a, "apply"));
		act("3", "rejectAsync", task(a, "deptApprove"), "destination", "apply");
		await(() -> task(a, "apply") != null);
		act("2", "agree", task(a, "apply"));
		act("3", "rejectToPrevious", task(a, "deptApprove"));
		act("2", "agree", task(a, "apply"));
		act("3", "rejectToPreviousAsync", task(a, "deptApprove"));
		await(() -> task(a, "apply") != null);
		act("2", "agree", task(a, "apply"));
		act("3", "rejectToStarterAsync", task(a, "deptApprove"));
		await(() -> task(a, "apply") != null);
		// Six reject actions ran here: the direct reject, rejectToStarter and its async form,
		// rejectAsync, and rejectToPrevious and its async form.
		assertEquals(6, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM BPM_APPROVE WHERE PROC_INST_ID_ = ? AND STATUS_ LIKE 'reject%'", Integer.class, a));
	}

	@Test
	public void triggerAndAttachments() throws Exception {
		String a = start(1);
		String at = task(a, "deptApprove");
		// Taken as a baseline because other tests may already have started leaveReport instances.
		int reports = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM BPM_INST WHERE PROC_DEF_KEY_ = 'leaveReport'", Integer.class);
		// 部门审批节点的自定义动作 report 配置了触发流程；触发不办结任务
		String trigger = "{\"taskId\":\"" + at + "\",\"actionName\":\"custom\",\"actionAlias\":\"report\"}";
		send("3", URL + "trigger", trigger);
		assertEquals(reports + 1, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM BPM_INST WHERE PROC_DEF_KEY_ = 'leaveReport'", Integer.class));
		// The task is still open after the trigger.
		assertEquals(at, task(a, "deptApprove"));
		send("3", URL + "triggerAsync", trigger);
		await(() -> jdbcTemplate.queryForObject("SELECT COUNT(*) FROM BPM_INST WHERE PROC_DEF_KEY_ = 'leaveReport'", Integer.class) == reports + 2);
		String c = start(1);
		String ct = task(c, "deptApprove");
		send("3", URL + "informUpdateAtta", "{\"taskId\":\"" + ct + "\"}");
		assertEquals(ct, task(c, "deptApprove"));
		// The starter, user 2, receives one inner message whose content includes the task id.
		assertEquals(1, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM MSG_INNER WHERE RECEIVER_ID_ = '2' AND CONTENT_ LIKE ?", Integer.class, "%" + ct + "%"));
		send("3", URL + "informUpdateAttaAsync", "{\"taskId\":\"" + ct + "\"}");
		send("3", URL + "uploadAtta", "{\"taskId\":\"" + ct + "\",\"bpmInstAttachmentVos\":[{\"attachmentId\":\"f-1\",\"typeName\":\"发票\"}]}");
		send("3", URL + "uploadAttaAsync", "{\"taskId\":\"" + ct + "\",\"bpmInstAttachmentVos\":[{\"attachmentId\":\"f-2\"}]}");
		// One synchronous and one async upload give two attachment rows, and the two notify calls
		// leave two informUpdateAtta records.
		await(() -> jdbcTemplate.queryForObject("SELECT COUNT(*) FROM BPM_INST_ATTACHMENT WHERE INST_ID_ = ?", Integer.class, c) == 2);
		await(() -> jdbcTemplate.queryForObject("SELECT COUNT(*) FROM BPM_APPROVE WHERE TASK_ID_ = ? AND STATUS_ = 'informUpdateAtta'", Integer.class, ct) == 2);
	}

	@Test
	public void checksBeforeHandling() throws Exception {
		String a = start(1);
		String at = task(a, "deptApprove");
		// An unknown task gives 80002, and a user who is not a candidate gives 80005.
		assertEquals(80002, act("3", "agree", "no-such-task").get("state").asInt());
		assertEquals(80005, act("4", "agree", at).get("state").asInt());
		call("1", URL + "lock", "taskId", at);
		assertEquals(80003, act("3", "agree", at).get("state").asInt());
		call("1", URL + "unlock", "taskId", at);
		// 另有人在办理同一任务
		IHandlerValidator<UniqueHandlerValidation> validator = BpmUtil.validationForCount(null);
		try {
			BpmUtil.validation(validator, at);
			assertEquals(80006, act("3", "agree", at).get("state").asInt());
		} finally {
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		// Suspension is checked last because the test never resumes the process.
		call("1", URL + "suspendProcess", "taskId", at);
		assertEquals(80004, act("3", "agree", at).get("state").asInt());
	}
}
