/*
 * Defines the shared shape of a process command that either starts an instance or handles a task.
 * Almost every value is read-only through this interface. Only the instance id and business data
 * have setters, and variables and transit variables grow through add methods. It also carries
 * logging context and servlet request attributes alongside the workflow data.
 */
package com.lc.ibps.bpmn.api.cmd;

import java.util.Map;

import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 流程命令：启动实例与办理任务的共同部分。variables 为流程变量（以 _ 结尾的为内部变量，不进入引擎），
 * transitVars 为只在本次执行中传递的中转变量。
 */
public interface ActionCmd {
	String getInstId();

	/**
	 * The instance id is writable, unlike the business key and the other identifiers.
	 */
	void setInstId(String instId);

	String getBusinessKey();

	String getBusData();

	/**
	 * Business data is one of the two values that code holding only this interface can replace.
	 */
	void setBusData(String busData);

	String getDataMode();

	String getActionName();

	String getDestination();

	String getNodeUsers();

	String getCurUser();

	String getCurAccount();

	String getCurUserName();

	/**
	 * Returned as a primitive int, so there is no null case.
	 */
	int getVersion();

	Map<String, Object> getVariables();

	Object getVariable(String key);

	void addVariable(String key, Object value);

	Map<String, Object> getTransitVars();

	/**
	 * Overload of getTransitVars that reads one entry by key instead of returning the whole map.
	 */
	Object getTransitVars(String key);

	void addTransitVars(String key, Object value);

	/**
	 * The MDC map has String keys and values, which matches the shape of logging diagnostic
	 * context.
	 */
	Map<String, String> getMDC();

	/**
	 * Exposes the request attributes, which Spring otherwise binds only to the request thread
	 * through RequestContextHolder.
	 */
	ServletRequestAttributes getServletRequestAttributes();
}
