/*
 * Moves a task's execution straight to another activity of the same process definition, within one
 * Activiti command. The target is looked up by id first. If the current activity is
 * multi-instance, every instance execution at that activity is deleted and the loop variables are
 * removed from the scope execution. The jump then runs from that scope.
 */
package com.lc.ibps.bpmn.core.engine;

import java.util.ArrayList;

import org.activiti.engine.impl.interceptor.Command;
import org.activiti.engine.impl.interceptor.CommandContext;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.activiti.engine.impl.persistence.entity.TaskEntity;
import org.activiti.engine.impl.pvm.process.ActivityImpl;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.I18nUtil;

/**
 * Activiti 命令：把任务所在的执行直接移到目标节点（驳回、撤回、选择路径与自由跳转用）。
 * 任务删除（不算办结）；会签（多实例）任务连同整个会签一起结束后再跳转。
 */
public class BpmJumpCmd implements Command<Void> {
	private static final String[] LOOP_VARIABLES = { "nrOfInstances", "nrOfActiveInstances", "nrOfCompletedInstances", "loopCounter" };

	private final String taskId;
	private final String targetNodeId;
	private final String reason;

	public BpmJumpCmd(String taskId, String targetNodeId, String reason) {
		this.taskId = taskId;
		this.targetNodeId = targetNodeId;
		this.reason = reason;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		TaskEntity task = commandContext.getTaskEntityManager().findTaskById(taskId);
		ExecutionEntity execution = task.getExecution();
		ActivityImpl target = execution.getProcessDefinition().findActivity(targetNodeId);
		if (target == null) {
			throw new BaseException(I18nUtil.getMessage("com.lc.ibps.bpmn.core.engine.BpmJumpCmd.noNode", targetNodeId));
		}
		ExecutionEntity scope = execution;
		ActivityImpl current = execution.getActivity();
		// An activity counts as multi-instance when it carries the multiInstance property.
		// Otherwise scope stays the task's own execution.
		if (current.getProperty("multiInstance") != null) {
			// 并行会签的各实例是同一上级执行下的并发执行，会签人数等变量在上级执行上
			scope = execution.isConcurrent() ? execution.getParent() : execution;
			// Iterates over a copy because deleteCascade changes the executions collection. Only
			// children at the current activity are removed.
			for (ExecutionEntity child : new ArrayList<ExecutionEntity>(scope.getExecutions())) {
				if (current.getId().equals(child.getActivityId())) {
					child.deleteCascade(reason);
				}
			}
			// Removing the counters leaves the scope without the finished sign's loop state before
			// it enters the target.
			for (String name : LOOP_VARIABLES) {
				scope.removeVariableLocal(name);
			}
		}
		// When scope is the task's own execution, the task is deleted explicitly with the reason.
		// In the concurrent case, the task goes along with its deleted child execution.
		if (scope == execution) {
			commandContext.getTaskEntityManager().deleteTask(task, reason, false);
		}
		scope.setActive(true);
		// Marking the scope active before executeActivity lets the parent of the deleted
		// concurrent children continue as the single path into the target.
		scope.executeActivity(target);
		return null;
	}
}
