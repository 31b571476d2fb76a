/*
 * Shared state for action commands: the target instance, business key and data, action name,
 * destination and jump type, node users, attachments, operator and organisation details, tenant, a
 * version number, and two variable maps. variables is read and written through getVariable and
 * addVariable, and transitVars through the key-based getTransitVars and addTransitVars. Both maps
 * are plain HashMaps shared by whoever holds the command. The request attributes are transient and
 * ignored by Jackson, while the MDC map travels with the rest of the command.
 */
package com.lc.ibps.bpmn.cmd;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.springframework.web.context.request.ServletRequestAttributes;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lc.ibps.bpmn.api.cmd.ActionCmd;

/**
 * 流程命令的公共部分：实例、业务数据、变量、中转变量与操作人；异步执行时带上请求属性与 MDC。
 */
public abstract class BaseActionCmd implements ActionCmd, Serializable {
	private static final long serialVersionUID = 1L;

	private String instId;
	private String businessKey;
	private String busData;
	private String dataMode;
	private String actionName;
	private String destination;
	private String jumpType;
	private String nodeUsers;
	private String attachments;
	/**
	 * Operator identity, organisation, IP and tenant all stay null until their setters are called;
	 * nothing in this class fills them.
	 */
	private String curUser;
	private String curAccount;
	private String curUserName;
	private String curOrgId;
	private String curOrgName;
	private String optIp;
	private String tenantId;
	/**
	 * A primitive int, so it reads 0 when it has not been set.
	 */
	private int version;
	/**
	 * Starts as an empty map, and setVariables replaces null with a new empty map, so getVariable
	 * and addVariable never meet a null map.
	 */
	private Map<String, Object> variables = new HashMap<String, Object>();
	/**
	 * Starts empty, but setTransitVars stores null as given, after which getTransitVars(key) and
	 * addTransitVars throw NullPointerException.
	 */
	private Map<String, Object> transitVars = new HashMap<String, Object>();
	/**
	 * transient, so Java serialization drops the request attributes and a deserialized command
	 * holds null here.
	 */
	private transient ServletRequestAttributes servletRequestAttributes;
	/**
	 * The logging context map has no default, is stored without copying, and stays null until set.
	 */
	private Map<String, String> MDC;

	@Override
	public String getInstId() {
		return instId;
	}

	@Override
	public void setInstId(String instId) {
		this.instId = instId;
	}

	@Override
	public String getBusinessKey() {
		return businessKey;
	}

	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}

	@Override
	public String getBusData() {
		return busData;
	}

	@Override
	public void setBusData(String busData) {
		this.busData = busData;
	}

	@Override
	public String getDataMode() {
		return dataMode;
	}

	public void setDataMode(String dataMode) {
		this.dataMode = dataMode;
	}

	@Override
	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	@Override
	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getJumpType() {
		return jumpType;
	}

	public void setJumpType(String jumpType) {
		this.jumpType = jumpType;
	}

	@Override
	public String getNodeUsers() {
		return nodeUsers;
	}

	public void setNodeUsers(String nodeUsers) {
		this.nodeUsers = nodeUsers;
	}

	public String getAttachments() {
		return attachments;
	}

	public void setAttachments(String attachments) {
		this.attachments = attachments;
	}

	@Override
	public String getCurUser() {
		return curUser;
	}

	public void setCurUser(String curUser) {
		this.curUser = curUser;
	}

	@Override
	public String getCurAccount() {
		return curAccount;
	}

	public void setCurAccount(String curAccount) {
		this.curAccount = curAccount;
	}

	@Override
	public String getCurUserName() {
		return curUserName;
	}

	public void setCurUserName(String curUserName) {
		this.curUserName = curUserName;
	}

	public String getCurOrgId() {
		return curOrgId;
	}

	public void setCurOrgId(String curOrgId) {
		this.curOrgId = curOrgId;
	}

	public String getCurOrgName() {
		return curOrgName;
	}

	public void setCurOrgName(String curOrgName) {
		this.curOrgName = curOrgName;
	}

	public String getOptIp() {
		return optIp;
	}

	public void setOptIp(String optIp) {
		this.optIp = optIp;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	@Override
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	@Override
	public Map<String, Object> getVariables() {
		return variables;
	}

	public void setVariables(Map<String, Object> variables) {
		// Stores a non-null map as given, so later addVariable calls also change the caller's map.
		this.variables = variables == null ? new HashMap<String, Object>() : variables;
	}

	@Override
	public Map<String, Object> getTransitVars() {
		return transitVars;
	}

	public void setTransitVars(Map<String, Object> transitVars) {
		this.transitVars = transitVars;
	}

	/**
	 * Also kept out of JSON, so neither serialization path carries the request attributes.
	 */
	@Override
	@JsonIgnore
	public ServletRequestAttributes getServletRequestAttributes() {
		return servletRequestAttributes;
	}

	public void setServletRequestAttributes(ServletRequestAttributes servletRequestAttributes) {
		this.servletRequestAttributes = servletRequestAttributes;
	}

	@Override
	public Map<String, String> getMDC() {
		return MDC;
	}

	public void setMDC(Map<String, String> MDC) {
		this.MDC = MDC;
	}

	@Override
	public Object getVariable(String key) {
		// A missing key and a key mapped to null both return null, so this cannot tell the two
		// cases apart.
		return variables.get(key);
	}

	@Override
	public void addVariable(String key, Object value) {
		// put overwrites an existing key, so a repeated key keeps only the last value.
		variables.put(key, value);
	}

	@Override
	public Object getTransitVars(String key) {
		// An overload of the no-argument getTransitVars: this one reads a single entry, while the
		// other returns the whole map.
		return transitVars.get(key);
	}

	@Override
	public void addTransitVars(String key, Object value) {
		// Writes into whichever map setTransitVars last stored, so a caller that supplied its own
		// map sees the change.
		transitVars.put(key, value);
	}
}
