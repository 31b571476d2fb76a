/*
 * Converts party entities into ID lists and into a map of party type to comma-joined IDs. The
 * user's own ID is added to that map under employee.
 */
package com.lc.ibps.bpmn.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lc.ibps.api.base.model.PartyEntity;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.org.api.IPartyEntityService;

/**
 * 参与者工具。
 */
public class PartyUtil {
	/** 参与者ID。 */
	public static List<String> partyToGroupId(List<? extends PartyEntity> entities) {
		List<String> ids = new ArrayList<String>();
		// A null list gives an empty list, not null.
		if (entities != null) {
			for (PartyEntity entity : entities) {
				ids.add(entity.getId());
			}
		}
		return ids;
	}

	/** 用户所属参与者的ID。 */
	public static List<String> groupIdsOfUser(String userId) {
		// Fetches the user's parties from the party service and reduces them to IDs through
		// partyToGroupId.
		return partyToGroupId(AppUtil.getBean(IPartyEntityService.class).findByUserId(userId).getData());
	}

	/** 参与者类型 → 逗号分隔的参与者ID；用户本人记在 employee 下。 */
	public static Map<String, String> convertGroupList(List<PartyEntity> entities, String userId) {
		Map<String, String> groups = new LinkedHashMap<String, String>();
		// Unlike partyToGroupId, this loop has no null check, so the list must not be null.
		for (PartyEntity entity : entities) {
			// Joins IDs of the same type in list order. For example, org o1 and then org o2 give
			// org mapped to "o1,o2".
			groups.merge(entity.getPartyType(), entity.getId(), (a, b) -> a + "," + b);
		}
		// Written last, so it replaces any employee entry built from the entities.
		groups.put("employee", userId);
		return groups;
	}
}
