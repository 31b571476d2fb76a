package com.lc.ibps.bpmn.api.identity;

import java.util.List;
import java.util.Map;

import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;

/**
 * 执行人抽取：把参与者（组织、角色等）展开为用户。
 */
public interface BpmIdentityExtractService {
	/** 用户列表（去重），每项含 id、name、account、type。 */
	List<Map<String, String>> extractUser(List<BpmIdentity> identities);
}
