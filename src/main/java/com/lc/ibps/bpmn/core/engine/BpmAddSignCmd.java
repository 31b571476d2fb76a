/*
 * Adds signers to a running parallel multi-instance task inside an Activiti command. It finds the
 * task's execution and checks that the activity's behavior is parallel multi-instance. For each
 * user it creates a concurrent child under the shared parent execution, sets the loop counter and
 * the collection element variable, and runs the inner activity behavior so the engine creates that
 * user's task. The parent's instance counters are written last.
 */
package com.lc.ibps.bpmn.core.engine;

import org.activiti.engine.impl.bpmn.behavior.MultiInstanceActivityBehavior;
import org.activiti.engine.impl.bpmn.behavior.ParallelMultiInstanceBehavior;
import org.activiti.engine.impl.interceptor.Command;
import org.activiti.engine.impl.interceptor.CommandContext;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.activiti.engine.impl.persistence.entity.TaskEntity;
import org.activiti.engine.impl.pvm.process.ActivityImpl;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.I18nUtil;

/**
 * Activiti 命令：为运行中的并行会签加签，每个加签人新增一个会签实例（及其任务），会签人数随之增加。
 */
public class BpmAddSignCmd implements Command<Void> {
	private static final String NR_OF_INSTANCES = "nrOfInstances";
	private static final String NR_OF_ACTIVE_INSTANCES = "nrOfActiveInstances";

	private final String taskId;
	private final String[] userIds;

	public BpmAddSignCmd(String taskId, String[] userIds) {
		this.taskId = taskId;
		this.userIds = userIds;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		TaskEntity task = commandContext.getTaskEntityManager().findTaskById(taskId);
		ExecutionEntity child = task.getExecution();
		ActivityImpl activity = child.getActivity();
		// Ordinary tasks and sequential multi-instance tasks are rejected with an error.
		if (!(activity.getActivityBehavior() instanceof ParallelMultiInstanceBehavior)) {
			throw new BaseException(I18nUtil.getMessage("com.lc.ibps.bpmn.core.engine.BpmAddSignCmd.notParallelSign"));
		}
		MultiInstanceActivityBehavior behavior = (MultiInstanceActivityBehavior) activity.getActivityBehavior();
		ExecutionEntity root = child.getParent();
		// The counters live on the parent execution that all instances share, and both must
		// already exist there as Integer variables.
		int total = (Integer) root.getVariableLocal(NR_OF_INSTANCES);
		int active = (Integer) root.getVariableLocal(NR_OF_ACTIVE_INSTANCES);
		for (String userId : userIds) {
			ExecutionEntity execution = root.createExecution();
			execution.setActive(true);
			execution.setConcurrent(true);
			execution.setScope(false);
			execution.setActivity(activity);
			// New instances continue numbering from the old total. With 3 instances and two users,
			// loopCounter takes 3 and then 4, total becomes 5, and active rises by 2.
			execution.setVariableLocal("loopCounter", total++);
			execution.setVariableLocal(behavior.getCollectionElementVariable(), userId);
			active++;
			try {
				behavior.getInnerActivityBehavior().execute(execution);
			} catch (Exception e) {
				throw new BaseException(e);
			}
		}
		// Counters are written only after every user's instance has been started. An exception
		// inside the loop leaves them unwritten here.
		root.setVariableLocal(NR_OF_INSTANCES, total);
		root.setVariableLocal(NR_OF_ACTIVE_INSTANCES, active);
		return null;
	}
}
