/*
 * Holds process execution context in static state. A ThreadLocal keeps the command running on the
 * current thread, and a second ThreadLocal keeps per-thread variables. A ConcurrentHashMap shared
 * by all threads keeps the latest finish command for each instance id. setActionCmd writes both
 * the thread slot and, for finish commands, the shared map. removeActionCmd clears only the thread
 * slot.
 */
package com.lc.ibps.bpmn.api.context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.cmd.ActionCmd;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;

/**
 * 流程执行上下文：当前线程正在执行的命令，按实例ID记下的最近一次办理命令（供查询动作状态），
 * 以及线程内的上下文变量。
 */
public class BpmnContextUtil {
	/**
	 * Stays set on the thread until removeActionCmd runs, so pooled threads keep the value between
	 * uses unless it is removed.
	 */
	private static final ThreadLocal<ActionCmd> CURRENT_CMD = new ThreadLocal<ActionCmd>();
	/**
	 * withInitial gives each thread its own empty HashMap on first access, so the map is never
	 * shared across threads.
	 */
	private static final ThreadLocal<Map<String, Object>> CONTEXT_LOCAL = ThreadLocal.withInitial(HashMap::new);
	/**
	 * Shared by all threads and keyed by instance id. A later finish command for the same instance
	 * replaces the earlier entry.
	 */
	private static final Map<String, ActionCmd> INST_CMDS = new ConcurrentHashMap<String, ActionCmd>();

	public static void setActionCmd(ActionCmd cmd) {
		CURRENT_CMD.set(cmd);
		// Only IbpsTaskFinishCmd commands with a non-blank instance id are recorded per instance.
		// A start command, or a finish command whose id is "" or blank, goes only into the thread
		// slot.
		if (cmd instanceof IbpsTaskFinishCmd && StringUtil.isNotBlank(cmd.getInstId())) {
			INST_CMDS.put(cmd.getInstId(), cmd);
		}
	}

	public static ActionCmd getActionCmd() {
		return CURRENT_CMD.get();
	}

	public static ActionCmd getActionCmd(String instId) {
		// A ConcurrentHashMap rejects null keys on get, so a null instId returns null here instead
		// of throwing.
		return instId == null ? null : INST_CMDS.get(instId);
	}

	/**
	 * Leaves INST_CMDS untouched, so getActionCmd(instId) still finds the command afterwards.
	 */
	public static void removeActionCmd() {
		CURRENT_CMD.remove();
	}

	public static Map<String, Object> getContextLocal() {
		return CONTEXT_LOCAL.get();
	}

	public static void setContextLocal(Map<String, Object> context) {
		// A null argument is replaced with a fresh empty map, so getContextLocal never returns
		// null.
		CONTEXT_LOCAL.set(context == null ? new HashMap<String, Object>() : context);
	}
}
