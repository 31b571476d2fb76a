/*
 * Recomputes who may handle running workflow tasks and brings their stored assignments into line
 * with the result. Tasks come from the given ids or from an unpaged query. They are kept only
 * where a node-sync record for their definition and node does not have update-executor "N", and
 * those whose record has send-message "Y" are noted for notifications. Stored assignments and
 * freshly computed identities, calculated in thread-pool batches into a shared concurrent map, are
 * compared into identities to add and rows to delete. Running changes owned by removed executors
 * are revoked, rows are written, and added people get a pending-task message guarded by a
 * distributed lock.
 */
package com.lc.ibps.utils;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.framework.executor.MultiTaskExecutor;
import com.lc.ibps.base.framework.persistence.entity.ContextModelVo;
import com.lc.ibps.base.framework.utils.PageUtils;
import com.lc.ibps.base.fw.utils.FwMessageUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.domain.BpmTaskAssign;
import com.lc.ibps.bpmn.domain.BpmTaskChange;
import com.lc.ibps.bpmn.persistence.entity.BpmNodeSyncPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskAssignPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskChangePo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmNodeSyncRepository;
import com.lc.ibps.bpmn.repository.BpmTaskAssignRepository;
import com.lc.ibps.bpmn.repository.BpmTaskChangeRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.BpmIdentityUtil;
import com.lc.ibps.bpmn.utils.FwMessageBuildUtil;
import com.lc.ibps.bpmn.utils.MultiTaskExcutorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BpmTaskUpdateExecutorsUtil {

	/**
	 * Prefix of every Redisson lock key built in sendFwMessage, so the keys of this job are
	 * grouped under one name.
	 */
	private static final String appName = "business.auto.update.executor.task";

	private static final Logger logger = LoggerFactory.getLogger(BpmTaskUpdateExecutorsUtil.class);

	/**
	 * A null or empty id list means every task from queryAllRunningTasks is examined. Each early
	 * return happens before any write: no tasks, no task on an auto-update node, or no identities
	 * computed.
	 */
	public static void automaticallyUpdateExecutors(List<String> taskIds) {
		List<BpmTaskPo> tasks;
		if (BeanUtils.isEmpty(taskIds)) {
			tasks = queryAllRunningTasks();
		} else {
			BpmTaskRepository bpmTaskRepository = AppUtil.getBean(BpmTaskRepository.class);
			tasks = bpmTaskRepository.findByIds(taskIds);
		}
		if (BeanUtils.isEmpty(tasks)) {
			return;
		}

		// Filled as a side output of filterAutoUpdateTaskIds with ids of tasks whose node asks for
		// messages; read only when people are added.
		List<String> sendMessageTaskIds = new ArrayList<>();
		List<BpmTaskPo> runningTasks = filterAutoUpdateTaskIds(tasks, sendMessageTaskIds);
		if (BeanUtils.isEmpty(runningTasks)) {
			return;
		}
		Map<String, List<BpmTaskAssignPo>> assignMap = calcTaskAssign(runningTasks);
		// Concurrent because worker threads in multiCalc write into it at the same time, each
		// under its own task id.
		Map<String, List<BpmIdentity>> realTimeUsersMap = new ConcurrentHashMap<>();

		// Read once here and passed to every identity calculation; defaults to true when the
		// property is absent.
		boolean forcedExtraction = AppUtil.getProperty("bpm.task.user.forced.extraction",Boolean.class,true);
		calcBpmIdentities(forcedExtraction,runningTasks, realTimeUsersMap);
		if (BeanUtils.isEmpty(realTimeUsersMap)) {
			return;
		}

		handleChangeCandidates(runningTasks, assignMap, realTimeUsersMap, sendMessageTaskIds);
	}


	/**
	 * Loads tasks through a filter whose page is set to null; used only when no task ids are
	 * given.
	 */
	private static List<BpmTaskPo> queryAllRunningTasks() {
		BpmTaskRepository bpmTaskRepository = AppUtil.getBean(BpmTaskRepository.class);
		DefaultQueryFilter queryFilter = new DefaultQueryFilter();
		queryFilter.setPage(null);
		return bpmTaskRepository.query(queryFilter);
	}

	/**
	 * 查询定义的自动更新处理人的任务节点
	 *
	 * @param tasks
	 * @param sendMessageTaskIds
	 * @return
	 */
	private static List<BpmTaskPo> filterAutoUpdateTaskIds(List<BpmTaskPo> tasks, List<String> sendMessageTaskIds) {
		// Distinct definition ids, so the node-sync lookup is a single query for all tasks.
		Set<String> defineIds = new HashSet<>();
		List<BpmTaskPo> runningTasks = new ArrayList<>();
		for (BpmTaskPo task : tasks) {
			defineIds.add(task.getProcDefId());
		}
		BpmNodeSyncRepository bpmNodeSyncRepository = AppUtil.getBean(BpmNodeSyncRepository.class);
		List<BpmNodeSyncPo> nodeSyncPos = bpmNodeSyncRepository.findByDefIds(new ArrayList<>(defineIds));
		if (BeanUtils.isEmpty(nodeSyncPos)) {
			return runningTasks;
		}
		// A task is kept when both its definition id and node id equal a sync record's, unless
		// that record's update-executor flag is "N"; e.g. a record for def1 and nodeA with "Y"
		// keeps every def1 task at nodeA.
		for (BpmNodeSyncPo nodeSync : nodeSyncPos) {
			if (nodeSync.getUpdateExecutor().equals("N")) {
				continue;
			}
			runningTasks.addAll(tasks.stream().filter(task -> task.getProcDefId().equals(nodeSync.getDefId()) && task.getNodeId().equals(nodeSync.getNodeId())).collect(Collectors.toList()));
		}
		if (BeanUtils.isNotEmpty(runningTasks)) {
			// Second pass over the kept tasks marks for messaging those whose matching record has
			// send-message "Y".
			for (BpmTaskPo task : runningTasks) {
				for (BpmNodeSyncPo nodeSync : nodeSyncPos) {
					// 是否发送消息
					if (task.getNodeId().equals(nodeSync.getNodeId()) && task.getProcDefId().equals(nodeSync.getDefId()) && nodeSync.getSendMessage().equals("Y")) {
						sendMessageTaskIds.add(task.getId());
					}
				}
			}
		}
		return runningTasks;
	}

	/**
	 * Returns the current rows keyed by task id, leaving out rows of ASSIGN_TYPE_ASSIGN, so such
	 * rows are never compared with computed identities or deleted here.
	 */
	private static Map<String, List<BpmTaskAssignPo>> calcTaskAssign(List<BpmTaskPo> tasks) {
		List<String> taskIds = new ArrayList<>();
		for (BpmTaskPo taskPo : tasks) {
			taskIds.add(taskPo.getId());
		}
		BpmTaskAssignRepository bpmTaskAssignRepository = AppUtil.getBean(BpmTaskAssignRepository.class);
		return bpmTaskAssignRepository.findByTasksExcludingAssignType(taskIds, BpmTaskAssignPo.ASSIGN_TYPE_ASSIGN);
	}

	/**
	 * 计算所有人
	 *
	 * @param forcedExtraction
	 * @param runningTasks
	 * @param realTimeUsersMap
	 */
	private static void calcBpmIdentities(boolean forcedExtraction,List<BpmTaskPo> runningTasks, Map<String, List<BpmIdentity>> realTimeUsersMap) {
		// 线程数量
		int limit = AppUtil.getProperty("auto.update.executor.task.thread",Integer.class, 5);
		// Float division then ceiling: 12 tasks with limit 5 give 12 / 5 = 2.4, rounded up to 3.0,
		// whose int value is passed to PageUtils.getAllPageDatas.
		double pages = Math.ceil((float) runningTasks.size() / limit);
		// 任务分批
		List<List<BpmTaskPo>> batchTaskList = PageUtils.getAllPageDatas((int) pages, runningTasks);
		// Batches run one after another through multiCalc, each on a pool sized by limit, so a
		// batch starts only after the previous one has returned.
		int pageTotal = batchTaskList.size();
		try {
			for (int batchCount = 0; batchCount < pageTotal; batchCount++) {
				if (logger.isDebugEnabled()) {
					logger.debug("Start counting people, the current batch is {}, the number of limit threads is {}, and the total number of pages is {}.", batchCount, limit, pages);
				}
				multiCalc(forcedExtraction,limit,batchTaskList.get(batchCount), realTimeUsersMap);
			}
		} catch (Exception e) {
			throw new BaseException(e);
		}
	}

	/**
	 * 多线程计算所有人
	 *
	 * @param forcedExtraction
	 * @param limit
	 * @param batchTasks
	 * @param realTimeUsersMap
	 */
	private static void multiCalc(boolean forcedExtraction,int limit, List<BpmTaskPo> batchTasks, Map<String, List<BpmIdentity>> realTimeUsersMap) {
		StringJoiner errorJoiner = new StringJoiner(",");
		MultiTaskExecutor executor = null;
		ExecutorService executorService = null;
		String name = "Auto-Update-Task-BpmIdentities-Calc";
		executorService = MultiTaskExcutorUtil.getDefaultExcutorService(limit);
		executor = new MultiTaskExecutor(name, executorService);

		// 获取间接参与者容器vo
		ContextModelVo contextVo = ContextUtil.getContextVo();

		// 遍历任务集合，并循环添加任务计算间接参与者
		for (BpmTaskPo bpmTask : batchTasks) {
			// One named job per task; the name joins the executor name, "-" and the task id.
			executor.addTask(StringUtil.build(name, "-", bpmTask.getId()), new Callable<Exception>() {
				@Override
				public Exception call() throws Exception {
					// 设置间接参与者容器vo
					ContextUtil.setContextVo(contextVo);
					List<BpmIdentity> bpmIdentities = BpmIdentityUtil.calcBpmIdentities(forcedExtraction,bpmTask);
					// Each worker writes only under its own task id; a task whose calculation
					// returns an empty list still gets an entry.
					realTimeUsersMap.put(bpmTask.getId(), bpmIdentities);
					return null;
				}
			});
		}
		// Jobs start only after all are added, and waitForTasks is called before results are read
		// so the batch's entries are in realTimeUsersMap when this method returns.
		executor.start();

		// 等待所有任务完成
		boolean successOrNot = executor.waitForTasks();
		if (logger.isDebugEnabled()) {
			logger.debug("end calc result is {}.", successOrNot);
		}
		// 获取执行结果
		Map<String, Exception> results = executor.getResults();
		if (logger.isDebugEnabled()) {
			logger.debug("calc executor results => {}", results);
		}
		// 验证结果正确性
		results.forEach((k, v) -> {
			if (null != v) {
				if (logger.isErrorEnabled()) {
					logger.error("{}", v.getMessage(), v);
				}
				errorJoiner.add(v.getMessage());
			}
		});
		if (errorJoiner.length() > 0) {
			throw new BaseException(errorJoiner.toString());
		}
	}

	/**
	 * 处理执行人变更
	 *
	 * @param runningTasks
	 * @param assignMap
	 * @param realTimeUsersMap
	 * @param sendMessageTaskIds
	 */
	private static void handleChangeCandidates(List<BpmTaskPo> runningTasks, Map<String, List<BpmTaskAssignPo>> assignMap, Map<String, List<BpmIdentity>> realTimeUsersMap, List<String> sendMessageTaskIds) {
		if (BeanUtils.isEmpty(assignMap) && BeanUtils.isEmpty(realTimeUsersMap)) {
			return;
		}
		// 存储新增执行人权限和删除的执行人权限
		Map<String, List<BpmIdentity>> addExecutorMap = new HashMap<>();
		List<BpmTaskAssignPo> deleteAssigns = new ArrayList<>();

		// Fills addExecutorMap and deleteAssigns; the next call then revokes running task changes
		// owned by removed executors before handleTaskAssign deletes their rows.
		candidateChangeComparison(assignMap, realTimeUsersMap, addExecutorMap, deleteAssigns);

		// 因删除人员而影响到办理人关系
		handleDeleteExecutorShift(deleteAssigns);

		// Nothing to add or remove, so no writes and no messages.
		if (BeanUtils.isEmpty(addExecutorMap) && BeanUtils.isEmpty(deleteAssigns)) {
			return;
		}
		// 处理任务办理人权限
		handleTaskAssign(runningTasks, addExecutorMap, deleteAssigns);

		// Messages follow the writes and go only to people in addExecutorMap, never to kept or
		// removed ones.
		addExecutorSendMessage(runningTasks, addExecutorMap, sendMessageTaskIds);
	}

	/**
	 * 新增的人员是否发送消息
	 *
	 * @param runningTasks
	 * @param addExecutorMap
	 * @param sendMessageTaskIds
	 */
	private static void addExecutorSendMessage(List<BpmTaskPo> runningTasks, Map<String, List<BpmIdentity>> addExecutorMap, List<String> sendMessageTaskIds) {
		if (BeanUtils.isEmpty(addExecutorMap)){
			return;
		}
		// Used both to look up the template code and as part of the lock key in sendFwMessage.
		String notifyType = "pending";
		Map<String, String> sendMessageMap = new HashMap<>();
		for (BpmTaskPo runningTask : runningTasks) {
			// A task is messaged only if its node asked for messages and a non-blank template code
			// exists for its definition, node and "pending"; otherwise it is dropped.
			if(sendMessageTaskIds.contains(runningTask.getId())){
				String templateCode = FwMessageBuildUtil.getTemplateCode(runningTask.getProcDefId(),runningTask.getNodeId(), notifyType, true);
				if(StringUtil.isNotBlank(templateCode)){
					sendMessageMap.put(runningTask.getId(), templateCode);
				}
			}

		}
		if (BeanUtils.isEmpty(sendMessageMap)) {
			return;
		}
		// Defaults to true; when false, the templates found above are discarded and nothing is
		// sent.
		boolean isSend = AppUtil.getProperty("auto.update.executor.task.message.open",Boolean.class, true);
		if (isSend) {
			sendFwMessage(sendMessageMap, addExecutorMap, notifyType);
		}
	}

	/**
	 * 发送消息
	 *
	 * @param sendMessageMap
	 * @param addExecutorMap
	 * @param type
	 */
	private static void sendFwMessage(Map<String, String> sendMessageMap, Map<String, List<BpmIdentity>> addExecutorMap, String type) {
		try {
			Map<String, List<Map<String, String>>> variables = new HashMap<>(1);
			RedissonClient redissonClient = AppUtil.getBean(RedissonClient.class);
			// Milliseconds to wait for each lock, default 5000.
			long expireTime = AppUtil.getProperty("auto.update.executor.task.message.expire-time",Long.class, 5000L);
			for (Map.Entry<String, String> entry : sendMessageMap.entrySet()) {
				String taskId = entry.getKey();
				List<BpmIdentity> bpmIdentities = addExecutorMap.get(taskId);
				// 该任务没有新增的人员
				if (BeanUtils.isEmpty(bpmIdentities)) {
					continue;
				}
				for (BpmIdentity identity : bpmIdentities) {
					// The key is per task, notify type and identity. A message is sent only when
					// this lock is obtained within the configured wait; it is released once sent.
					RLock rLock = redissonClient.getLock(StringUtil.build(appName, ".", taskId, ".", type, ".", identity.getId()));
					// If the lock is not obtained within the wait, this identity gets no message
					// and the loop moves on without an error.
					boolean isLocked = rLock.tryLock(expireTime, TimeUnit.MILLISECONDS);
					if (isLocked){
						try {
							String personCode ;
							// When JG_TEST_ENABLED is true, the JG_USER_NAME value replaces the
							// identity id as the account the message is built for; the identity
							// name is still used.
							boolean testEnabled = AppUtil.getProperty("JG_TEST_ENABLED", Boolean.class, Boolean.FALSE);
							String testUserName = AppUtil.getProperty("JG_USER_NAME", String.class, "");
							if (testEnabled){
								personCode = testUserName ;
							}else {
								personCode = identity.getId() ;
							}
							variables = FwMessageUtil.buildSendMessageVariables(personCode, identity.getName());
							Map<String, Object> baseMessageMap = new HashMap<>();
							baseMessageMap.put("taskId", taskId);
							baseMessageMap.put("account",personCode);
							baseMessageMap.put("name",identity.getName());
							// The template code comes from sendMessageMap, the variables from the
							// account and name, and the base map carries taskId, account and name.
							FwMessageUtil.sendMessageByTemplate(entry.getValue(), variables, baseMessageMap);
						} finally {
							// Released in finally so the key is freed even when building or
							// sending the message throws.
							rLock.unlock();
						}
					}
				}
			}
		}catch (Exception e){
			// Any failure, including an interrupted tryLock, stops the remaining sends and is
			// rethrown as a BaseException.
			throw new BaseException(e);
		}
	}

	/**
	 * 保存任务办理人
	 *
	 * @param runningTasks
	 * @param addExecutorMap
	 * @param deleteAssigns
	 */
	private static void handleTaskAssign(List<BpmTaskPo> runningTasks, Map<String, List<BpmIdentity>> addExecutorMap, List<BpmTaskAssignPo> deleteAssigns) {
		// Builds new rows from addExecutorMap, creates them, then deletes the rows in
		// deleteAssigns by id.
		BpmTaskAssign bpmTaskAssignDomain = AppUtil.getBean(BpmTaskAssign.class);
		List<BpmTaskAssignPo> addAssigns = new ArrayList<>();
		if (BeanUtils.isNotEmpty(addExecutorMap)) {
			for (Map.Entry<String, List<BpmIdentity>> addExecutor : addExecutorMap.entrySet()) {
				String taskId = addExecutor.getKey();
				for (BpmTaskPo runningTask : runningTasks) {
					// Rows are built only for task ids that match a running task, taking the
					// process instance id from it; each identity's type, id and name become the
					// row's type, executor and executor name.
					if (runningTask.getId().equals(taskId)) {
						for (BpmIdentity identity : addExecutor.getValue()) {
							BpmTaskAssignPo taskAssign = new BpmTaskAssignPo();
							taskAssign.setTaskId(taskId);
							taskAssign.setProcInstId(runningTask.getProcInstId());
							taskAssign.setType(identity.getType());
							taskAssign.setExecutor(identity.getId());
							taskAssign.setExecutorName(identity.getName());
							taskAssign.setAssignType(BpmTaskAssignPo.ASSIGN_TYPE_NORMAL);
							addAssigns.add(taskAssign);
						}
					}
				}
			}
		}
		if (BeanUtils.isNotEmpty(addAssigns)) {
			// New rows are created in one batch before old ones are deleted.
			bpmTaskAssignDomain.createBatch(addAssigns);
		}
		if (BeanUtils.isNotEmpty(deleteAssigns)) {
			List<String> deleteIds = new ArrayList<>();
			for (BpmTaskAssignPo bpmTaskAssignPo : deleteAssigns) {
				deleteIds.add(bpmTaskAssignPo.getId());
			}
			// deleteByIds takes an array, so the collected ids are copied into one sized to the
			// list.
			String[] idArr = new String[deleteIds.size()];
			bpmTaskAssignDomain.deleteByIds(deleteIds.toArray(idArr));
		}
	}

	/**
	 * 因删除人员而影响到办理人关系
	 *
	 * @param deleteAssigns
	 */
	private static void handleDeleteExecutorShift(List<BpmTaskAssignPo> deleteAssigns) {
		// Groups removed rows by task id, loads the "running" changes of those tasks, and revokes
		// each change whose owner id equals a removed row's executor.
		if (BeanUtils.isEmpty(deleteAssigns)) {
			return;
		}
		Map<String, List<BpmTaskAssignPo>> deleteExecutorMap = new HashMap<>();
		Set<String> taskIds = new HashSet<>();
		for (BpmTaskAssignPo bpmTaskAssign : deleteAssigns) {
			String taskId = bpmTaskAssign.getTaskId();
			taskIds.add(taskId);
			if (deleteExecutorMap.containsKey(taskId)) {
				deleteExecutorMap.get(taskId).add(bpmTaskAssign);
			} else {
				List<BpmTaskAssignPo> bpmTaskAssignPos = new ArrayList<>();
				bpmTaskAssignPos.add(bpmTaskAssign);
				deleteExecutorMap.put(taskId, bpmTaskAssignPos);
			}
		}
		BpmTaskChangeRepository bpmTaskChangeRepository = AppUtil.getBean(BpmTaskChangeRepository.class);
		List<BpmTaskChangePo> taskChanges = bpmTaskChangeRepository.findByTasks(new ArrayList<>(taskIds), "running");
		if (BeanUtils.isEmpty(taskChanges)) {
			return;
		}
		List<BpmTaskChangePo> revokeChanges = new ArrayList<>();
		for (BpmTaskChangePo bpmTaskChange : taskChanges) {
			String taskId = bpmTaskChange.getTaskId();
			List<BpmTaskAssignPo> identities = deleteExecutorMap.get(taskId);
			if (BeanUtils.isNotEmpty(identities)) {
				for (BpmTaskAssignPo bpmTaskAssign : identities) {
					// E.g. if executor U is removed from task T and T has a running change owned
					// by U, that change is revoked.
					if (bpmTaskAssign.getExecutor().equals(bpmTaskChange.getOwnerId())) {
						revokeChanges.add(bpmTaskChange);
					}
				}
			}
		}
		if (BeanUtils.isNotEmpty(revokeChanges)) {
			BpmTaskChange bpmTaskChangeDomain = AppUtil.getBean(BpmTaskChange.class);
			// All matched changes are cancelled in one call, attributed to the current user from
			// ContextUtil.
			bpmTaskChangeDomain.cancelChanges(revokeChanges,ContextUtil.getCurrentUserId());
		}
	}

	private static void candidateChangeComparison(Map<String, List<BpmTaskAssignPo>> assignMap, Map<String, List<BpmIdentity>> realTimeUsersMap, Map<String, List<BpmIdentity>> addExecutorMap, List<BpmTaskAssignPo> deleteAssigns) {
		// With no stored assignments, every computed list is added whole and nothing is deleted.
		if (BeanUtils.isEmpty(assignMap) && BeanUtils.isNotEmpty(realTimeUsersMap)) {
			for (Map.Entry<String, List<BpmIdentity>> entry : realTimeUsersMap.entrySet()) {
				String taskId = entry.getKey();
				addExecutorMap.put(taskId, realTimeUsersMap.get(taskId));
			}
			return;
		}

		for (Map.Entry<String, List<BpmTaskAssignPo>> entry : assignMap.entrySet()) {
			List<BpmIdentity> addExecutors = new ArrayList<>();
			String taskId = entry.getKey();
			// A task whose stored rows have no computed identities, missing or empty, loses all of
			// those rows.
			List<BpmIdentity> bpmIdentities = realTimeUsersMap.get(taskId);
			if (BeanUtils.isNotEmpty(bpmIdentities)) {
				compareBpmIdentity(bpmIdentities, entry.getValue(), addExecutors, deleteAssigns);
				if (BeanUtils.isNotEmpty(addExecutors)) {
					addExecutorMap.put(taskId, addExecutors);
				}
			}else {
				deleteAssigns.addAll(assignMap.get(taskId));
			}
		}
	}

	/**
	 * Compares by executor id: stored executors A and B with computed B and C put A's row into
	 * deleteAssigns and C into addExecutors, while B's row stays.
	 */
	private static void compareBpmIdentity(List<BpmIdentity> bpmIdentities, List<BpmTaskAssignPo> assigns, List<BpmIdentity> addExecutors, List<BpmTaskAssignPo> deleteAssigns) {
		List<String> bpmIdentityRecordIds = new ArrayList<>();
		Map<String, BpmIdentity> bpmIdentityMap = new HashMap<>();
		for (BpmIdentity bpmIdentity : bpmIdentities) {
			bpmIdentityMap.put(bpmIdentity.getId(),bpmIdentity);
		}
		// Lookup by id keeps each check constant time; identities sharing an id collapse to the
		// last one in the list.
		for (BpmTaskAssignPo assign : assigns) {
			BpmIdentity bpmIdentity = bpmIdentityMap.get(assign.getExecutor());
			if (BeanUtils.isNotEmpty(bpmIdentity)) {
				bpmIdentityRecordIds.add(bpmIdentity.getId());
			} else {
				deleteAssigns.add(assign);
			}
		}
		for (BpmIdentity bpmIdentity : bpmIdentities) {
			if (!bpmIdentityRecordIds.contains(bpmIdentity.getId())) {
				addExecutors.add(bpmIdentity);
			}
		}
	}

}
