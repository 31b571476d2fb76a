/*
 * Exercises the process instance endpoints under /bpm/inst/ through the test support's send and
 * call helpers, then reads the engine tables with JDBC to confirm what each endpoint stored. Small
 * helpers start the leave process as user 2, list the node and candidates an instance waits at,
 * and count instances by business key. The tests cover a plain start and its side effects, starts
 * with chosen node users, drafts, starts from stored business data, refused starts, and get, save
 * and remove. Async variants are confirmed only by polling with await until the expected rows
 * appear.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.ProviderTestSupport;
import com.lc.ibps.bpmn.core.engine.BpmRuntime;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

/**
 * 流程实例：启动、草稿、由业务数据启动与实例维护。
 */
public class BpmInstProviderTest extends ProviderTestSupport {
	/**
	 * Base path; each test appends the endpoint name to it.
	 */
	private static final String URL = "/bpm/inst/";

	@Resource
	private BpmRuntime bpmRuntime;
	@Resource
	private BpmTaskRepository bpmTaskRepository;

	/**
	 * Parameters are alternating names and values turned into a query. The whole response is
	 * returned so a caller can read either the variables of a successful start or the state code
	 * of a refused one.
	 */
	private JsonNode start(String... params) throws Exception {
		return send("2", URL + "start", query(params));
	}

	/** 实例停留的节点与各任务的候选人（类型:ID）。 */
	private List<Map<String, Object>> tasks(String instId) {
		// Joins each task with its assignment rows, so a task with several candidates gives
		// several rows; callers that take get(0) read only the first of them.
		return jdbcTemplate.queryForList("SELECT T.NODE_ID_, A.TYPE_, A.EXECUTOR_ FROM BPM_TASK T JOIN BPM_TASK_ASSIGN A ON A.TASK_ID_ = T.ID_ WHERE T.PROC_INST_ID_ = ?", instId);
	}

	private int instCount(String bizKey) {
		// Backs the async checks: each dataId passed to an async start ends up as the business key
		// counted here.
		return count("BPM_INST WHERE BIZ_KEY_ = ?", bizKey);
	}

	@Test
	public void startSkipsFirstNodeAndMirrorsCandidates() throws Exception {
		// The attachment list is passed as one JSON text parameter, the same way as the form data.
		JsonNode result = start("defKey", "leave", "data", "{\"days\":2}", "attachments", "[{\"attachmentId\":\"f-s\",\"typeName\":\"合同\"}]");
		String instId = result.at("/variables/proInstId").asText();
		assertEquals("启动流程成功", result.get("message").asText());
		// The first task waits at deptApprove, not apply, because starting skips the first node;
		// the skip status of apply is checked further down.
		Map<String, Object> task = tasks(instId).get(0);
		assertEquals("deptApprove", task.get("NODE_ID_"));
		assertEquals("role-dept-mgr", task.get("EXECUTOR_"));
		// 经角色为候选人的李四在实例列表中看到该实例；发起时上传的附件存为实例附件
		assertTrue(send("3", URL + "query", query()).at("/data/rows").toString().contains(instId));
		assertEquals("f-s", jdbcTemplate.queryForObject("SELECT ATTACHMENT_ID_ FROM BPM_INST_ATTACHMENT WHERE INST_ID_ = ?", String.class, instId));
		// 业务数据存为流程业务对象的数据，主键即业务主键
		String bizKey = result.at("/variables/bizKey").asText();
		assertTrue(jdbcTemplate.queryForObject("SELECT DATA_ FROM FORM_BO_DATA WHERE ID_ = ?", String.class, bizKey).contains("\"days\":2"));
		// The skipped apply node still leaves an approval record, with status skip.
		assertEquals("skip", jdbcTemplate.queryForObject("SELECT STATUS_ FROM BPM_APPROVE WHERE PROC_INST_ID_ = ? AND TASK_KEY_ = 'apply'", String.class, instId));
		assertEquals("start", call("2", URL + "getActionStatus", "bizKey", bizKey).get("data").asText());
		assertEquals(instId, call("2", URL + "getByDefKeyBizKey", "defKey", "leave", "bizKey", bizKey).at("/data/id").asText());
	}

	@Test
	public void startWithNodeUsersAndAsync() throws Exception {
		// Names user 4 as an employee-type executor for deptApprove, which replaces the role
		// candidate seen in the first test.
		String nodeUsers = "[{\"nodeId\":\"deptApprove\",\"executors\":[{\"id\":\"4\",\"name\":\"王五\",\"type\":\"employee\"}]}]";
		String instId = start("defKey", "leave", "nodeUsers", nodeUsers).at("/variables/proInstId").asText();
		assertEquals("4", tasks(instId).get(0).get("EXECUTOR_"));
		// 外部调用指定第一批节点的人员
		JsonNode fm = call("2", URL + "fmStart", "bpmnDefId", "def-leave", "fstNodeUsers", nodeUsers, "dataId", "fm-1", "data", "{\"days\":1}");
		assertEquals("4", tasks(fm.at("/variables/proInstId").asText()).get(0).get("EXECUTOR_"));
		assertTrue(fm.at("/variables/flowpathNode").isArray());
		send("2", URL + "startAsync", query("defKey", "leave", "dataId", "async-1", "data", "{}"));
		call("2", URL + "fmStartAsync", "bpmnDefId", "def-leave", "fstNodeUsers", "[]", "dataId", "async-2", "data", "{}", "isSaveBusinessData", "true");
		// Both async starts return before their instances exist, so the test polls until each
		// business key has exactly one instance.
		await(() -> instCount("async-1") == 1 && instCount("async-2") == 1);
	}

	@Test
	public void draftThenStartKeepsBizKey() throws Exception {
		JsonNode draft = send("2", URL + "saveDraft", query("defKey", "leave", "data", "{\"days\":4}"));
		String instId = draft.at("/variables/proInstId").asText();
		String bizKey = draft.at("/variables/bizKey").asText();
		// A draft is a real instance with status draft and its own business key, and it already
		// shows up in the starter's instance list.
		assertEquals("draft", call("2", URL + "get", "id", instId).at("/data/status").asText());
		assertTrue(send("2", URL + "query", query()).at("/data/rows").toString().contains(instId));
		// Passing the draft's proInstId to start reuses that instance: the id and business key
		// stay the same and the status becomes running.
		JsonNode started = start("defKey", "leave", "proInstId", instId, "data", "{\"days\":4}");
		assertEquals(instId, started.at("/variables/proInstId").asText());
		assertEquals(bizKey, started.at("/variables/bizKey").asText());
		assertEquals("running", call("2", URL + "get", "id", instId).at("/data/status").asText());
		send("2", URL + "saveDraftAsync", query("defKey", "leave", "dataId", "draft-async", "data", "{}", "isSaveBusinessData", "true"));
		await(() -> jdbcTemplate.queryForObject("SELECT COUNT(*) FROM BPM_INST WHERE BIZ_KEY_ = 'draft-async' AND STATUS_ = 'draft'", Integer.class) == 1);
	}

	@Test
	public void startFromBusinessData() throws Exception {
		for (String id : new String[] { "bd1", "bd2", "bd3", "bd4" }) {
			// Seeds four business object rows under bo code leave. Each DATA_ carries its own id,
			// so the instance started from a row is counted by that row id as business key.
			jdbcTemplate.update("INSERT INTO FORM_BO_DATA (ID_, BO_CODE_, DATA_) VALUES (?, 'leave', ?)", id, "{\"id\":\"" + id + "\",\"days\":1}");
		}
		// Four list-based variants each start one seeded row; only the synchronous one is checked
		// on its response, and the rest are checked by the counts at the end.
		assertEquals("启动流程成功", call("2", URL + "startFlowFromList", "ids", "bd1", "formKey", "leaveForm", "defKey", "leave").get("message").asText());
		call("2", URL + "startFlowFromListAsync", "ids", "bd2", "formKey", "leaveForm", "defKey", "leave");
		send("2", URL + "startFlowFromListByRequest", query("ids", "bd3", "formKey", "leaveForm", "defKey", "leave"));
		send("2", URL + "startFlowFromListByRequestAsync", query("ids", "bd4", "formKey", "leaveForm", "defKey", "leave"));
		// The edit variants take a JSON body whose pk becomes the dataId of the new instance.
		assertEquals("ed1", send("2", URL + "startFlowFromEdit", "{\"pk\":\"ed1\",\"data\":\"{}\",\"flowKey\":\"leave\"}").at("/variables/dataId").asText());
		send("2", URL + "startFlowFromEditAsync", "{\"pk\":\"ed2\",\"data\":\"{}\",\"flowKey\":\"leave\"}");
		// Serializing an already-JSON string gives a quoted, escaped JSON string, so the start
		// data reaches the ByRequest endpoints as a string value inside the parameters list.
		String vo = MAPPER.writeValueAsString("{\"pk\":\"ed3\",\"data\":\"{}\",\"flowKey\":\"leave\"}");
		send("2", URL + "startFlowFromEditByRequest", "{\"parameters\":[{\"key\":\"busDataStartVo\",\"value\":" + vo + "}]}");
		send("2", URL + "startFlowFromEditByRequestAsync", "{\"parameters\":[{\"key\":\"busDataStartVo\",\"value\":" + vo.replace("ed3", "ed4") + "}]}");
		// startSubDefDataList takes an array and reports one bizKey per entry under
		// variables/data, here the given pk.
		JsonNode sub = send("2", URL + "startSubDefDataList", "[{\"pk\":\"sd1\",\"defKey\":\"leave\",\"boData\":\"{}\"}]");
		assertEquals("sd1", sub.at("/variables/data/0/bizKey").asText());
		// Summing the four counts waits until every variant, synchronous or async, has produced
		// its instance.
		await(() -> instCount("bd1") + instCount("bd2") + instCount("bd3") + instCount("bd4") == 4);
		await(() -> instCount("ed1") + instCount("ed2") + instCount("ed3") + instCount("ed4") == 4);
	}

	@Test
	public void startRules() throws Exception {
		// An unknown definition key is refused with 80012.
		assertEquals(80012, start("defKey", "nope").get("state").asInt());
		// 接口在 try 之外抛出的参数检查也以 APIResult 应答
		assertEquals(60001, send("2", URL + "startFlowFromEditByRequest", query()).get("state").asInt());
		// H2-style MERGE upserts a suspended definition by id, so running the test again does not
		// fail on a duplicate key; starting it is refused with 80014.
		jdbcTemplate.update("MERGE INTO BPM_DEFINE (ID_, DEF_KEY_, NAME_, STATUS_) KEY (ID_) VALUES ('def-susp', 'susp', '挂起的流程', 'suspend')");
		assertEquals(80014, start("defKey", "susp").get("state").asInt());
		String instId = start("defKey", "leave", "dataId", "rule-1", "data", "{}").at("/variables/proInstId").asText();
		// Starting again with the id of an instance that is already running is refused with 80015.
		assertEquals(80015, start("defKey", "leave", "proInstId", instId).get("state").asInt());
		// 同一业务数据默认不能再启动
		assertEquals(80016, start("defKey", "leave", "dataId", "rule-1").get("state").asInt());
		// 不由引擎保存业务数据时必须给出数据ID
		assertEquals(80017, start("defKey", "leave", "isSaveBusinessData", "false").get("state").asInt());
	}

	@Test
	public void toStartGetSaveRemove() throws Exception {
		// With only defKey, toStart reports the start node apply; with defId and an empty defKey
		// it resolves the definition by id.
		assertEquals("apply", call("2", URL + "toStart", "defKey", "leave").at("/data/nodeId").asText());
		assertEquals("def-leave", call("2", URL + "toStart", "defId", "def-leave", "defKey", "").at("/data/defId").asText());
		String instId = start("defKey", "leave", "data", "{\"days\":1}").at("/variables/proInstId").asText();
		// Round trip: fetch the instance, serialize it, swap the null summary for a value and post
		// it to save. If summary were not serialized as null, the replace would change nothing and
		// the next assertion would fail.
		send("2", URL + "save", MAPPER.writeValueAsString(call("2", URL + "get", "id", instId).get("data")).replace("\"summary\":null", "\"summary\":\"改过\""));
		assertEquals("改过", call("2", URL + "get", "id", instId).at("/data/summary").asText());
		// 结束的实例从历史中取
		bpmRuntime.completeTask(bpmTaskRepository.findByInstId(instId).get(0), "agree", "同意", null, null);
		assertEquals("end", call("2", URL + "get", "id", instId).at("/data/status").asText());
		// 他人发起的实例不能删除
		String other = start("defKey", "leave").at("/variables/proInstId").asText();
		// User 3 asking to remove an instance started by user 2 gets state 300 and an empty
		// canDeleteIds list.
		JsonNode refused = call("3", URL + "remove", "ids", other);
		assertEquals(300, refused.get("state").asInt());
		assertEquals(0, refused.at("/variables/canDeleteIds").size());
		assertEquals("删除流程实例成功", call("2", URL + "remove", "ids", other).get("message").asText());
		// After removal, get returns null data and no tasks of the instance remain.
		assertTrue(call("2", URL + "get", "id", other).get("data").isNull());
		assertEquals(0, bpmTaskRepository.findByInstId(other).size());
	}
}
