/*
 * Node definition that adds signing order, the completion rule and per-privilege holder lists to
 * the shared node fields.
 */
package com.lc.ibps.bpmn.api.model.node;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * 会签节点（多实例用户任务）：isSequential 为串行会签；signRule 为完成规则（all 全部通过、
 * 数字 n 表示同意票达到 n% 即通过，反对票超过 100-n% 即不通过）；privileges 为会签特权。
 */
public class SignNodeDefine extends BaseBpmNodeDefine {
	private static final long serialVersionUID = 1L;

	private boolean sequential;
	/**
	 * Starts as "all", but the setter stores any string it is given, including null.
	 */
	private String signRule = "all";
	/** 会签特权：特权（PrivilegeMode 的键）→ 拥有该特权的用户或参与者ID。 */
	private Map<String, List<String>> privileges = new HashMap<String, List<String>>();

	public boolean isSequential() {
		return sequential;
	}

	public void setSequential(boolean sequential) {
		this.sequential = sequential;
	}

	public String getSignRule() {
		return signRule;
	}

	public void setSignRule(String signRule) {
		this.signRule = signRule;
	}

	/**
	 * Kept out of JSON output, so a serialized sign node shows its order and rule but not who
	 * holds each privilege; the map starts empty, not null.
	 */
	@JsonIgnore
	public Map<String, List<String>> getPrivileges() {
		return privileges;
	}

	public void setPrivileges(Map<String, List<String>> privileges) {
		this.privileges = privileges;
	}
}
