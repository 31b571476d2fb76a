/*
 * Exercises the read-only views of /bpm/inst/: start and instance form data, approval history,
 * path simulation, flow image and XML, and the preview of outgoing nodes. Instances are started as
 * user 2 with a day count, which decides whether the leave process reaches the leaderSign
 * countersign: five days do, one or two days do not. Tasks are completed directly through
 * BpmRuntime to move an instance forward before the view endpoints are called. Results are checked
 * against rows read with JDBC or against each other, and rows inserted for a single case are
 * removed in finally blocks.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.ProviderTestSupport;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.core.engine.BpmRuntime;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

/**
 * 流程实例的查看类接口：启动表单、实例表单、审批历史、路径模拟、流程图与启动预览。
 */
public class BpmInstProviderViewTest extends ProviderTestSupport {
	private static final String INST = "/bpm/inst/";

	@Resource
	private BpmRuntime bpmRuntime;
	@Resource
	private BpmTaskRepository bpmTaskRepository;

	/** 以张三发起请假流程，返回实例ID。 */
	private String start(int days) throws Exception {
		// Passing the response text as the failure message makes a refused start report the
		// server's answer here, instead of failing later on an empty instance id.
		JsonNode result = send("2", INST + "start", query("defKey", "leave", "data", "{\"days\":" + days + "}"));
		assertEquals(200, result.path("state").asInt(), result.toString());
		return result.at("/variables/proInstId").asText();
	}

	private List<BpmTaskPo> tasks(String instId, String nodeId) {
		// Loads every task of the instance and keeps only those on the given node.
		List<BpmTaskPo> list = bpmTaskRepository.findByInstId(instId);
		list.removeIf(task -> !task.getNodeId().equals(nodeId));
		return list;
	}

	/** 李四同意部门审批。 */
	private void deptAgree(String instId) {
		// The acting user set on the command becomes the auditor of the approval record; the
		// history test reads that auditor name back.
		IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();
		cmd.setCurUser("3");
		cmd.setCurUserName("李四");
		bpmRuntime.completeTask(tasks(instId, "deptApprove").get(0), "agree", "同意", null, cmd);
	}

	private String history(String body) throws Exception {
		// Returns the whole response as text so callers can test whether an expected fragment is
		// contained in it.
		return send("2", INST + "flowHistory", body).toString();
	}

	@Test
	public void startFormData() throws Exception {
		// With only defId the endpoint returns the start form: isStart is true, boData is the
		// empty object "{}" and the node is apply.
		JsonNode fresh = call("2", INST + "getFormData", "defId", "def-leave").path("data");
		assertTrue(fresh.path("isStart").asBoolean());
		assertEquals("leaveForm", fresh.at("/formModel/key").asText());
		assertTrue(fresh.at("/formModel/formData").asText().contains("deptOpinion"));
		assertEquals("{}", fresh.path("boData").asText());
		assertTrue(fresh.path("permissions").asText().contains("edit"));
		assertEquals("apply", fresh.at("/attributes/nodeId").asText());

		String instId = start(5);
		// With proInstId, boData is the saved data including its id; copy=true returns the same
		// values without the id.
		JsonNode saved = MAPPER.readTree(call("2", INST + "getFormData", "defId", "def-leave", "proInstId", instId).at("/data/boData").asText());
		assertEquals(5, saved.path("days").asInt());
		assertTrue(saved.has("id"));
		JsonNode copy = MAPPER.readTree(call("2", INST + "getFormData", "defId", "def-leave", "proInstId", instId, "copy", "true").at("/data/boData").asText());
		assertEquals(5, copy.path("days").asInt());
		assertFalse(copy.has("id"));
	}

	@Test
	public void instFormInfo() throws Exception {
		String instId = start(5);
		// Completing dept approval first gives the instance an opinion to show in formOpinion.
		deptAgree(instId);
		JsonNode info = call("2", INST + "instFormInfo", "instId", instId).path("data");
		assertEquals("INNER", info.at("/formModel/type").asText());
		assertTrue(info.path("boData").asText().contains("\"days\":5"));
		assertEquals(instId, info.at("/attributes/instId").asText());
		assertEquals(info.at("/instance/bizKey").asText(), info.at("/attributes/bizKey").asText());
		assertTrue(info.at("/attributes/permissions").asText().contains("edit"));
		// Opinions are grouped by form field; deptOpinion holds the opinion given when deptAgree
		// completed the task.
		assertEquals("同意", info.at("/attributes/formOpinion/deptOpinion/0/opinion").asText());
		JsonNode fm = call("2", INST + "fmInstFormInfo", "instId", instId, "isMobile", "true");
		assertEquals(200, fm.path("state").asInt());
		assertTrue(fm.at("/data/attributes").has("formUrl"));
	}

	@Test
	public void flowHistoryIgnoresFirstSkip() throws Exception {
		String instId = start(5);
		// Starting leaves exactly one skip record (the apply node), yet the history lists only one
		// entry, the pending deptApprove.
		assertEquals(1, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM BPM_APPROVE WHERE PROC_INST_ID_ = ? AND STATUS_ = 'skip'", Integer.class, instId));
		JsonNode list = send("2", INST + "flowHistory", "{\"instId\":\"" + instId + "\"}").path("data");
		assertEquals(1, list.size());
		assertEquals("deptApprove", list.at("/0/taskKey").asText());
		assertEquals("pending", list.at("/0/status").asText());
		assertEquals("部门经理", list.at("/0/qualifiedExecutor/0/name").asText());

		String taskId = tasks(instId, "deptApprove").get(0).getId();
		String bizKey = call("2", INST + "get", "id", instId).at("/data/bizKey").asText();
		// The same history is reached by task id, by defKey plus bizKey, and through
		// fmFlowHistory. The first two are checked by containment because their full responses
		// differ; the fm variant must equal the data exactly.
		String expected = list.toString();
		assertTrue(history("{\"taskId\":\"" + taskId + "\"}").contains(expected));
		assertTrue(history("{\"defKey\":\"leave\",\"bizKey\":\"" + bizKey + "\"}").contains(expected));
		assertEquals(expected, call("2", INST + "fmFlowHistory", "instId", instId).path("data").toString());

		// With ignoreInstIdNull and no identifiers the answer is state 300; without that flag it
		// is 80020.
		assertEquals(300, send("2", INST + "flowHistory", "{\"ignoreInstIdNull\":true}").path("state").asInt());
		assertEquals(80020, send("2", INST + "flowHistory", "{}").path("state").asInt());
	}

	@Test
	public void signCallSubAndOpinions() throws Exception {
		String instId = start(5);
		deptAgree(instId);
		// After dept approval the newest batch holds the two countersign entries of leaderSign.
		String batch = jdbcTemplate.queryForObject("SELECT MAX(BATCH_) FROM BPM_APPROVE WHERE PROC_INST_ID_ = ?", String.class, instId);
		JsonNode sign = call("2", INST + "flowHistorySign", "batch", batch).path("data");
		assertEquals(2, sign.size());
		assertEquals("leaderSign", sign.at("/0/taskKey").asText());

		JsonNode history = send("2", INST + "flowHistory", "{\"instId\":\"" + instId + "\"}").path("data");
		// Three entries: the completed dept approval first, then the two countersign entries.
		assertEquals(3, history.size());
		assertEquals("李四", history.at("/0/auditorName").asText());

		JsonNode callSub = call("2", INST + "flowHistoryCallSub", "instId", instId, "nodeId", "leaderSign");
		assertEquals(200, callSub.path("state").asInt());
		// leaderSign calls no subprocess, so the answer succeeds with empty data.
		assertEquals(0, callSub.path("data").size());
		// 外部子流程：子实例以调用它的实例为父实例，其任务可见，办完后父实例继续（结束）
		String parent = send("2", INST + "start", query("defKey", "leaveFile")).at("/variables/proInstId").asText();
		String sub = jdbcTemplate.queryForObject("SELECT ID_ FROM BPM_INST WHERE PARENT_INST_ID_ = ?", String.class, parent);
		assertTrue(send("2", "/bpm/task/query", query()).at("/data/rows").toString().contains(sub));
		bpmRuntime.completeTask(tasks(sub, "report").get(0), "agree", null, null, null);
		bpmRuntime.completeTask(tasks(sub, "hrRecord").get(0), "agree", null, null, null);
		// Once both subprocess tasks are done, the callReport history holds two entries for the
		// sub-instance and the parent instance has ended.
		assertEquals(2, call("2", INST + "flowHistoryCallSub", "instId", parent, "nodeId", "callReport").at("/data/0").size());
		assertEquals("end", call("2", INST + "get", "id", parent).at("/data/status").asText());

		String taskId = tasks(instId, "leaderSign").get(0).getId();
		// Looked up by a leaderSign task id; leaderOpinion is still empty because no countersign
		// has been given.
		JsonNode both = send("2", INST + "flowHistoryAndOpinion", "{\"taskId\":\"" + taskId + "\"}").path("data");
		assertEquals(3, both.path("flowHistory").size());
		assertEquals("同意", both.at("/formOpinion/deptOpinion/0/opinion").asText());
		assertEquals(0, both.at("/formOpinion/leaderOpinion").size());
	}

	@Test
	public void pathSimulationFollowsData() throws Exception {
		// Definition-level simulation evaluates the supplied data: five days reach leaderSign, one
		// day does not.
		assertTrue(call("2", INST + "fmFlowDefPathSimulation", "defId", "def-leave", "data", "{\"days\":5}").path("data").toString().contains("leaderSign"));
		assertFalse(call("2", INST + "fmFlowDefPathSimulation", "defId", "def-leave", "data", "{\"days\":1}").path("data").toString().contains("leaderSign"));
		String instId = start(5);
		assertTrue(send("2", INST + "flowPathSimulation", "{\"instId\":\"" + instId + "\"}").path("data").toString().contains("leaderSign"));
		// Data passed to the instance simulation overrides the saved data, so two days drop
		// leaderSign even though the instance was saved with five.
		assertFalse(call("2", INST + "fmFlowPathSimulation", "instId", instId, "data", "{\"days\":2}").path("data").toString().contains("leaderSign"));
		// 已结束的实例：变量取自引擎的历史，发起人为实例的发起人
		deptAgree(instId);
		// Completing every countersign task ends the instance.
		for (BpmTaskPo sign : tasks(instId, "leaderSign")) {
			bpmRuntime.completeTask(sign, "agree", null, null, null);
		}
		// Called as user 3, but the users of the first path entry are the starter, user 2.
		JsonNode ended = send("3", INST + "flowPathSimulation", "{\"instId\":\"" + instId + "\"}").path("data");
		assertTrue(ended.toString().contains("leaderSign"));
		assertEquals("2", ended.at("/0/users/0/id").asText());
	}

	@Test
	public void flowImageAndXml() throws Exception {
		String instId = start(5);
		JsonNode image = call("2", INST + "flowImage", "id", instId).path("data");
		JsonNode nodes = image.at("/bpmDefLayout/listLayout");
		// Six layout nodes, and the first lies left of the last by x coordinate.
		assertEquals(6, nodes.size());
		assertTrue(nodes.at("/0/x").asDouble() < nodes.at("/5/x").asDouble());
		assertTrue(image.path("statusColorList").size() > 0);

		JsonNode xml = call("2", INST + "flowImageXml", "instId", instId).path("data");
		assertTrue(xml.path("xml").asText().contains("<process id=\"leave\""));
		// styleMap is keyed by node id: apply has status skip, and deptApprove, where the task
		// waits, has border #ff0000.
		assertEquals("skip", xml.at("/styleMap/apply/status").asText());
		assertEquals("#ff0000", xml.at("/styleMap/deptApprove/borderColor").asText());

		// Stores definition XML with an xns attribute and encoded newline and carriage return; the
		// expected answer has xmlns and neither character. The row is removed in finally so other
		// tests never see it.
		jdbcTemplate.update("INSERT INTO BPM_DEFINE_XML (ID_, DEF_XML_) VALUES (?, ?)", "xml-xns", "<definitions xns=\"http://x\">&#10;&#13;</definitions>");
		try {
			assertEquals("<definitions xmlns=\"http://x\"></definitions>", call("2", INST + "flowImageXml", "defId", "xml-xns").at("/data/xml").asText());
		} finally {
			jdbcTemplate.update("DELETE FROM BPM_DEFINE_XML WHERE ID_ = ?", "xml-xns");
		}
		assertEquals(300, call("2", INST + "flowImageXml", "ignoreInstIdNull", "true").path("state").asInt());
		assertEquals(80020, call("2", INST + "flowImageXml").path("state").asInt());
	}

	@Test
	public void startOutgoingByDefAndTrigger() throws Exception {
		// The data is JSON text inside JSON, hence the escaped quotes; previewing by definition
		// gives deptApprove and its candidate users.
		JsonNode byDef = send("2", INST + "startOutgoing", "{\"defId\":\"def-leave\",\"data\":\"{\\\"days\\\":5}\"}").path("variables");
		assertEquals("deptApprove", byDef.at("/outgoingNodes/0/nodeId").asText());
		assertEquals("李四", byDef.at("/outgoingNodesUsersMapObject/deptApprove/0/name").asText());

		String taskId = tasks(start(5), "deptApprove").get(0).getId();
		// 自定义动作按其别名匹配触发流程
		String body = "{\"taskId\":\"" + taskId + "\",\"actionName\":\"custom\",\"actionAlias\":\"%s\",\"data\":\"{}\"}";
		// Alias report matches a trigger configured on deptApprove, so the preview is for the
		// triggered definition def-leave-report, whose first node is hrRecord.
		JsonNode byTask = send("3", INST + "startOutgoing", String.format(body, "report")).path("variables");
		assertEquals("def-leave-report", byTask.path("defId").asText());
		assertEquals("hrRecord", byTask.at("/outgoingNodes/0/nodeId").asText());
		assertEquals("张三", byTask.at("/outgoingNodesUsersMapObject/hrRecord/0/name").asText());

		// An alias with no configured trigger gives 80022.
		assertEquals(80022, send("3", INST + "startOutgoing", String.format(body, "oppose")).path("state").asInt());
		// A second trigger for the same node and action makes the match ambiguous, giving 80023;
		// the row is deleted in finally.
		jdbcTemplate.update("INSERT INTO BPM_TRIGER_FLOW (ID_, DEF_ID_, NODE_ID_, ACTION_, TRIGER_FLOW_KEY_) VALUES (?, ?, ?, ?, ?)",
				"tf-second", "def-leave", "deptApprove", "report", "leave");
		try {
			assertEquals(80023, send("3", INST + "startOutgoing", String.format(body, "report")).path("state").asInt());
		} finally {
			jdbcTemplate.update("DELETE FROM BPM_TRIGER_FLOW WHERE ID_ = ?", "tf-second");
		}
	}
}
