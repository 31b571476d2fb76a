/*
 * Tests the background jobs that refresh task executors, restore deleted pending tasks and reload
 * task subjects. They use a self-contained syncTest process whose only user task, check, is
 * offered to role role-sync. setUp writes the definition and role with MERGE, takes the scheduled
 * executor-update lock and sets user 3 as the only member. tearDown drops the node-sync rows,
 * removes the last started instance and releases the lock. runJob mocks ScheduledUtil, so setting
 * up a scheduled job only captures its body, which the test then runs once on its own thread.
 */
package com.lc.ibps.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.isNull;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Resource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.springframework.core.env.Environment;
import org.springframework.mock.env.MockEnvironment;

import com.lc.ibps.ProviderTestSupport;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.cloud.utils.ScheduledUtil;

/**
 * 后台任务：更新执行人（接口与定时）、同步待办、刷新待办最新数据。
 * 用自带的流程 syncTest（核对节点的候选为角色 role-sync），角色成员可随意改动而不影响示例数据。
 */
public class BpmTaskBackgroundJobsTest extends ProviderTestSupport {
	/**
	 * The same key is passed when creating the validator and when validating, so this test holds
	 * the key the scheduled update uses.
	 */
	private static final String LOCK = "business.auto.update.executor.task";
	/**
	 * The process goes start, then check, then end; check's candidates are the role-sync group, so
	 * its members decide the executors.
	 */
	private static final String XML = "<definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\" xmlns:activiti=\"http://activiti.org/bpmn\" xmlns:bpm=\"http://bpm.local/ext\" targetNamespace=\"t\">"
			+ "<process id=\"syncTest\" name=\"执行人同步测试\" isExecutable=\"true\" bpm:skipFirstNode=\"false\"><startEvent id=\"s\"/><sequenceFlow id=\"f1\" sourceRef=\"s\" targetRef=\"check\"/>"
			+ "<userTask id=\"check\" name=\"核对\" activiti:candidateGroups=\"role-sync\"/><sequenceFlow id=\"f2\" sourceRef=\"check\" targetRef=\"e\"/><endEvent id=\"e\"/></process></definitions>";

	@Resource
	private BpmTaskRepository bpmTaskRepository;
	private IHandlerValidator<?> lock;
	/**
	 * start overwrites this field, so tearDown removes only the most recent instance; tests that
	 * start more instances remove the extra ones themselves.
	 */
	private String instId;

	@BeforeEach
	public void setUp() {
		// 占住定时更新执行人的锁，免得定时任务在测试中途插手
		lock = HandlerValidationUtil.createUniqueHandlerValidator2(LOCK, "update-executor", null, null);
		// The key is held for the whole test. processAfterInvoke in tearDown is what releases it.
		lock.validate(LOCK);
		// MERGE ... KEY (H2 syntax) overwrites the fixed rows on every setUp instead of failing on
		// duplicates.
		jdbcTemplate.update("MERGE INTO BPM_DEFINE (ID_, DEF_KEY_, NAME_, STATUS_, VERSION_, IS_MAIN_) KEY (ID_) VALUES ('def-sync', 'syncTest', '执行人同步测试', 'deploy', 1, 'Y')");
		jdbcTemplate.update("MERGE INTO BPM_DEFINE_XML (ID_, DEF_XML_) KEY (ID_) VALUES ('def-sync', ?)", XML);
		jdbcTemplate.update("MERGE INTO PARTY_ENTITY (ID_, NAME_, PARTY_TYPE_) KEY (ID_) VALUES ('role-sync', '核对人', 'role')");
		members("3");
	}

	@AfterEach
	public void tearDown() throws Exception {
		jdbcTemplate.update("DELETE FROM BPM_NODE_SYNC WHERE DEF_ID_ = 'def-sync'");
		call("1", "/bpm/inst/remove", "ids", instId);
		HandlerValidationUtil.processAfterInvoke(lock);
	}

	private void members(String... userIds) {
		// The whole membership is replaced each time; members() with no arguments leaves the role
		// empty.
		jdbcTemplate.update("DELETE FROM PARTY_ENTITY_USER WHERE ENTITY_ID_ = 'role-sync'");
		for (String userId : userIds) {
			jdbcTemplate.update("INSERT INTO PARTY_ENTITY_USER (ENTITY_ID_, USER_ID_) VALUES ('role-sync', ?)", userId);
		}
	}

	/** 张三发起 syncTest，返回停在核对节点的任务ID；sendMessage 不为空时为该节点设执行人同步。 */
	private String start(String sendMessage) throws Exception {
		if (sendMessage != null) {
			// A nanoTime suffix keeps the IDs distinct when several sync rows are inserted;
			// tearDown deletes all rows for def-sync.
			jdbcTemplate.update("INSERT INTO BPM_NODE_SYNC (ID_, DEF_ID_, NODE_ID_, UPDATE_EXECUTOR_, SEND_MESSAGE_) VALUES (?, 'def-sync', 'check', 'Y', ?)",
					"ns-" + System.nanoTime(), sendMessage);
		}
		instId = send("2", "/bpm/inst/start", query("defKey", "syncTest")).at("/variables/proInstId").asText();
		return jdbcTemplate.queryForObject("SELECT ID_ FROM BPM_TASK WHERE PROC_INST_ID_ = ?", String.class, instId);
	}

	private List<String> executors(String taskId) {
		// Executors are encoded as TYPE_:EXECUTOR_ and ordered by executor, e.g. ["employee:3",
		// "employee:4"], so list comparison is stable.
		return jdbcTemplate.queryForList("SELECT TYPE_ || ':' || EXECUTOR_ FROM BPM_TASK_ASSIGN WHERE TASK_ID_ = ? ORDER BY EXECUTOR_", String.class, taskId);
	}

	/** 像启动时那样建立定时任务，取出其执行体立即执行一次。 */
	@SuppressWarnings("unchecked")
	private static void runJob(Consumer<Environment> schedule, Environment env) {
		// The static mock is closed when the try block ends, so ScheduledUtil is real again for
		// later code.
		try (MockedStatic<ScheduledUtil> scheduled = Mockito.mockStatic(ScheduledUtil.class)) {
			schedule.accept(env);
			ArgumentCaptor<Function<Void, Void>> execution = ArgumentCaptor.forClass(Function.class);
			// The other arguments are matched loosely; only the job body passed as the last
			// argument is captured.
			scheduled.verify(() -> ScheduledUtil.createAndRunningScheduledThreadPoolExecutor(anyInt(), anyString(), anyLong(), anyLong(), any(), execution.capture()));
			// The body is applied once, synchronously, with a null input.
			execution.getValue().apply(null);
		}
	}

	@Test
	public void updateExecutorFollowsMembersAndCancelsChanges() throws Exception {
		String taskId = start("N");
		// Right after start, the task is assigned to the role itself.
		assertEquals(Arrays.asList("role:role-sync"), executors(taskId));
		assertEquals(200, send("1", "/bpm/task/updateExecutor", "[\"" + taskId + "\"]").path("state").asInt());
		// The update resolves the role into its single member, user 3.
		assertEquals(Arrays.asList("employee:3"), executors(taskId));
		// A running change row owned by user 3 is added. When the executor moves to user 4, the
		// update must cancel that row.
		jdbcTemplate.update("INSERT INTO BPM_TASK_CHANGE (ID_, TASK_ID_, OWNER_ID_, EXECUTOR_, STATUS_) VALUES (?, ?, '3', '2', 'running')", taskId, taskId);
		members("4");
		send("1", "/bpm/task/updateExecutor", "[\"" + taskId + "\"]");
		assertEquals(Arrays.asList("employee:4"), executors(taskId));
		assertEquals(1, count("BPM_TASK_CHANGE WHERE ID_ = ? AND STATUS_ = 'cancel'", taskId));
		// This node's sync row has SEND_MESSAGE_ N, so no inner message mentions the task.
		assertEquals(0, count("MSG_INNER WHERE CONTENT_ LIKE ?", "%" + taskId + "%"));
		// 没有候选人的任务在更新全部任务时（同批另有带候选人的任务）也重新取得候选人
		members();
		send("1", "/bpm/task/updateExecutor", "[\"" + taskId + "\"]");
		// With the role empty, the update leaves the task with no executors.
		assertEquals(0, executors(taskId).size());
		members("3");
		String other = send("2", "/bpm/inst/start", query("defKey", "syncTest")).at("/variables/proInstId").asText();
		// An empty list means all tasks. The second instance makes sure the batch also contains a
		// task that has candidates.
		send("1", "/bpm/task/updateExecutor", "[]");
		assertEquals(Arrays.asList("employee:3"), executors(taskId));
		call("1", "/bpm/inst/remove", "ids", other);
	}

	@Test
	public void scheduledUpdateMessagesNewExecutorOnce() throws Exception {
		String taskId = start("Y");
		BpmTaskUpdateExecutorsUtil.automaticallyUpdateExecutors(null);
		members("3", "4");
		// Three runs are made, but user 4 is added only before the second, and the third must not
		// message user 4 again.
		BpmTaskUpdateExecutorsUtil.automaticallyUpdateExecutors(null);
		BpmTaskUpdateExecutorsUtil.automaticallyUpdateExecutors(null);
		assertEquals(Arrays.asList("employee:3", "employee:4"), executors(taskId));
		assertEquals(1, count("MSG_INNER WHERE RECEIVER_ID_ = '4' AND CONTENT_ LIKE ?", "%" + taskId + "%"));
		// 消息锁发完即释放：王五被移除后又加回，另一线程的更新照样给他发消息
		members("3");
		BpmTaskUpdateExecutorsUtil.automaticallyUpdateExecutors(null);
		members("3", "4");
		// The run happens on a separate thread, which the test waits for before counting, so user
		// 4 gets a second message after being removed and added back.
		Thread other = new Thread(() -> BpmTaskUpdateExecutorsUtil.automaticallyUpdateExecutors(null));
		other.start();
		other.join();
		assertEquals(2, count("MSG_INNER WHERE RECEIVER_ID_ = '4' AND CONTENT_ LIKE ?", "%" + taskId + "%"));
	}

	@Test
	public void pendingSyncRestoresDeletedTask() throws Exception {
		String taskId = start(null);
		// Only the task row is deleted; the sync job must rebuild it together with its assignment
		// and pending approval row.
		jdbcTemplate.update("DELETE FROM BPM_TASK WHERE ID_ = ?", taskId);
		runJob(BpmTaskSyncUtil::autoSyncTaskPending, new MockEnvironment().withProperty("auto.sync.task.pending.open", "true"));
		assertEquals(1, count("BPM_TASK WHERE ID_ = ?", taskId));
		assertEquals(1, count("BPM_TASK_ASSIGN WHERE TASK_ID_ = ?", taskId));
		assertEquals(1, count("BPM_APPROVE WHERE TASK_ID_ = ? AND STATUS_ = 'pending'", taskId));
		// 多租户：同步完一个租户后先清除强制的租户，数据源才回到线程自己的（别名为空）
		jdbcTemplate.update("MERGE INTO SAAS_TENANT (ID_, CODE_, NAME_, STATUS_) KEY (ID_) VALUES ('t1', 't1', '租户一', 'passed')");
		// The tenant switch is a system property and is cleared in finally, so it does not leak
		// into other tests.
		System.setProperty("com.lc.ibps.tenant.enabled", "true");
		try (MockedStatic<DbContextHolder> holder = Mockito.mockStatic(DbContextHolder.class)) {
			runJob(BpmTaskSyncUtil::autoSyncTaskPending, new MockEnvironment().withProperty("auto.sync.task.pending.open", "true"));
			// For tenant t1 the data source alias is default_t1 on h2, and a later call with a
			// null alias resets it.
			holder.verify(() -> DbContextHolder.setDataSource("default_t1", "h2"));
			holder.verify(() -> DbContextHolder.setDataSource(isNull(), anyString()));
		} finally {
			System.clearProperty("com.lc.ibps.tenant.enabled");
			jdbcTemplate.update("DELETE FROM SAAS_TENANT WHERE ID_ = 't1'");
		}
	}

	@Test
	public void loadTaskLatestRefreshesSubject() throws Exception {
		String taskId = start(null);
		// Only the instance subject is changed; the job must copy it onto the task row.
		jdbcTemplate.update("UPDATE BPM_INST SET SUBJECT_ = '改过的主题' WHERE ID_ = ?", instId);
		runJob(BpmTaskSyncUtil::autoLoadTaskLatest, new MockEnvironment());
		assertEquals("改过的主题", bpmTaskRepository.get(taskId).getSubject());
	}

	@Test
	public void applicationStartsScheduledJobs() {
		// The thread names come from every live thread, so this passes only if both scheduled jobs
		// were started with these names when the application started.
		String names = Thread.getAllStackTraces().keySet().toString();
		assertTrue(names.contains("auto-load-task-latest") && names.contains("auto-update-executor-task"), names);
	}
}
