package com.lc.ibps.bpmn.api.service;

import java.util.List;
import java.util.Map;

import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.core.entity.ResultMessage;
import com.lc.ibps.bpmn.api.constant.PrivilegeMode;
import com.lc.ibps.bpmn.api.model.node.SignNodeDefine;

/**
 * 会签服务：加签与会签特权。
 */
public interface SignService {
	/** 为运行中的会签加签。 */
	ResultMessage addSignTask(String userId, boolean isSuper, String taskId, String[] addUserIds, String[] messageTypes, String addReason);

	/** 用户在会签节点上的特权。 */
	List<PrivilegeMode> getPrivilege(String userId, List<String> groupIds, SignNodeDefine signNode, Map<String, Object> variables, DataObjectModel dataObject);

	/** 用户（或其所属参与者）在会签节点上有补签或全部特权。 */
	boolean hasAddSignPrivilege(String userId, SignNodeDefine signNode);
}
