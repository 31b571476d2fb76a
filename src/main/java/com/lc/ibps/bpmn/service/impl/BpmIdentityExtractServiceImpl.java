/*
 * Turns a list of identities into a flat list of user maps. An employee identity becomes one map,
 * filled from the user service when the user is found and from the identity's own name otherwise.
 * Any other type is expanded into the users that the user service returns for that party entity. A
 * LinkedHashMap keyed by user ID keeps first-seen order and drops repeats.
 */
package com.lc.ibps.bpmn.service.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import com.lc.ibps.bpmn.api.identity.BpmIdentityExtractService;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.org.api.IPartyUserService;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

/**
 * 执行人抽取：用户原样保留，参与者展开为其成员用户，按用户ID去重。
 */
@Service
public class BpmIdentityExtractServiceImpl implements BpmIdentityExtractService {
	@Resource
	private IPartyUserService partyUserService;

	@Override
	public List<Map<String, String>> extractUser(List<BpmIdentity> identities) {
		// Keyed by user ID, and putIfAbsent keeps the first entry, so a user named directly and
		// again through a group keeps the direct entry.
		Map<String, Map<String, String>> users = new LinkedHashMap<String, Map<String, String>>();
		if (identities == null) {
			return new ArrayList<Map<String, String>>();
		}
		for (BpmIdentity identity : identities) {
			if (BpmIdentity.TYPE_EMPLOYEE.equals(identity.getType())) {
				PartyUserPo user = partyUserService.get(identity.getId()).getData();
				users.putIfAbsent(identity.getId(), user(identity.getId(), user == null ? identity.getName() : user.getFullname(), user == null ? null : user.getAccount()));
			} else {
				for (PartyUserPo user : partyUserService.findByPartyEntityId(identity.getId()).getData()) {
					users.putIfAbsent(user.getId(), user(user.getId(), user.getFullname(), user.getAccount()));
				}
			}
		}
		return new ArrayList<Map<String, String>>(users.values());
	}

	/**
	 * Each map has the same four keys in this order, and type is always the employee constant,
	 * even for users reached through a group.
	 */
	private Map<String, String> user(String id, String name, String account) {
		Map<String, String> user = new LinkedHashMap<String, String>();
		user.put("id", id);
		user.put("name", name);
		user.put("account", account);
		user.put("type", BpmIdentity.TYPE_EMPLOYEE);
		return user;
	}
}
