package com.lc.ibps.bpmn.provider;
import com.google.common.collect.Maps;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.model.PartyEntity;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.base.core.exception.PermissionException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmTaskMgrService;
import com.lc.ibps.bpmn.api.IBpmTaskService;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.constant.PrivilegeMode;
import com.lc.ibps.bpmn.api.constant.TaskActionType;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.SignNodeDefine;
import com.lc.ibps.bpmn.api.model.node.SubProcNodeDefine;
import com.lc.ibps.bpmn.api.nat.task.NatTaskService;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.api.service.SignService;
import com.lc.ibps.bpmn.persistence.entity.BpmCommonStatmentPo;
import com.lc.ibps.bpmn.persistence.entity.BpmDefineJumpRangePo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmDefineJumpRangeRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.service.BpmCommonStatmentService;
import com.lc.ibps.bpmn.utils.BpmExecUtil;
import com.lc.ibps.bpmn.utils.BpmPermissionUtil;
import com.lc.ibps.bpmn.utils.BpmUtil;
import com.lc.ibps.bpmn.utils.NotifyUtil;
import com.lc.ibps.bpmn.utils.PartyUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.org.api.IPartyEntityService;
import com.lc.ibps.org.party.persistence.entity.PartyEntityPo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 流程任务的服务实现类
 * 
 */

@Api(tags= "流程任务",value="流程任务控制类")
@Service
public class BpmTaskProvider extends GenericProvider implements IBpmTaskService, IBpmTaskMgrService {
	@Resource
	@Lazy
	private BpmTaskRepository bpmTaskRepository;
	@Resource
	@Lazy
	private BpmDefineJumpRangeRepository bpmDefineJumpRangeRepository;
	@Resource
	@Lazy
	private BpmBoService bpmBoService;
	@Resource
	@Lazy
	private IBpmDefineReader bpmDefineReader;
	@Resource
	@Lazy
	private NatTaskService natTaskService;
	@Resource
	@Lazy
	private SignService signService;
	@Resource
	@Lazy
	private BpmCommonStatmentService bpmCommonStatmentService;
	@Autowired
	@Lazy
	private IPartyEntityService partyEntityService;
	/**
	 * Off unless the property is set, so by default the current node is simply left out of the
	 * reject targets.
	 */
	@Value("${bpm.jump-range.open:false}")
	private boolean jumpRangeEnabled;
	
	private void notAbandon(BpmTaskPo task, IBpmProcInst bpmProcessInstance, Map<String, Object> toAgreeMap, IBpmNodeDefine taskNodeDef) {
		DataObjectModel dataObject = bpmBoService.getDataObjectModelByInst(bpmProcessInstance);
        //设置直接处理的标识符
		setDirectHandlerSign(task, dataObject, toAgreeMap, taskNodeDef);
	}
	
	/**
	 * Direct handling is granted when the sign privileges for the user and all of the user's
	 * groups include ALL or DIRECT.
	 */
	private void setDirectHandlerSign(BpmTaskPo task, DataObjectModel dataObject, Map<String, Object> toAgreeMap, IBpmNodeDefine taskNodeDef) throws BaseException{
		Map<String, Object> variables = natTaskService.getVariables(task.getTaskId());	
		User curUser = ContextUtil.getCurrentUser();
		List<PartyEntity> groups = new ArrayList<PartyEntity>();
		APIResult<List<PartyEntityPo>> entitysResult = partyEntityService.findByAccount(curUser.getAccount());
		if (entitysResult.isSuccess()) {
			if(BeanUtils.isNotEmpty(entitysResult.getData())) {
				groups.addAll((Collection) entitysResult.getData());
			}
			List<String> gids = PartyUtil.partyToGroupId(groups);
			// The node define must be a SignNodeDefine, or this cast fails.
			List<PrivilegeMode> privilege = signService.getPrivilege(curUser.getUserId(), gids, (SignNodeDefine)taskNodeDef, variables, dataObject);
			// The flag is only ever set to true; callers read a missing key as no direct handling.
			if(privilege.contains(PrivilegeMode.ALL) || privilege.contains(PrivilegeMode.DIRECT)){
				toAgreeMap.put("directHandlerSign", true);
			}
		}
		else {
			// A failed lookup of the user's party entities aborts with the state and cause of that
			// lookup.
			throw new NotRequiredI18nException(entitysResult.getState(), entitysResult.getCause());
		}
	}
	
	private List<IBpmNodeDefine> handlerSelectOutgoingNodes(List<IBpmNodeDefine> outgoingNodes){
		if (BeanUtils.isEmpty(outgoingNodes)) {
			return Collections.emptyList();
		}
		List<IBpmNodeDefine> returnList = new ArrayList<IBpmNodeDefine>();
		for (IBpmNodeDefine bpmNodeDef : outgoingNodes) {
			NodeType nodeType = bpmNodeDef.getType();
			if(NodeType.EXCLUSIVEGATEWAY.equals(nodeType)||NodeType.INCLUSIVEGATEWAY.equals(nodeType)||NodeType.PARALLELGATEWAY.equals(nodeType)){
				// Gateways are replaced by the nodes they lead to, at any depth, so the result
				// holds no gateway nodes.
				returnList.addAll(handlerSelectOutgoingNodes(bpmNodeDef.getOutgoingNodeList()));
		    } else {
		    	returnList.add(bpmNodeDef);
		    }
		}
		return returnList;
	}

	
	/**
	 * 判断网关是否起始网关
	 * @param bpmNodeDef
	 * @return
	 */
	private Boolean isStartGateWay(IBpmNodeDefine bpmNodeDef){
		// Example: a gateway reached from one node counts as a start gateway, while one joining
		// two branches does not.
		if(bpmNodeDef.getIncomeNodeList().size()==1){
			return true;
		}
		return false;
	}
	
	
	/**
	 * 进一步处理获取节点目标，比如所有分支用户任务下面有多个节点的目标节点需要拆开
	 * @param outgoingNodes
	 * @return
	 */
	private List<IBpmNodeDefine> handlerOutgoingNodes(List<IBpmNodeDefine> outgoingNodes){
		if (BeanUtils.isEmpty(outgoingNodes)) {
			return Collections.emptyList();
		}
		List<IBpmNodeDefine> returnList = new ArrayList<IBpmNodeDefine>();
		for (IBpmNodeDefine bpmNodeDef : outgoingNodes) {
			NodeType nodeType = bpmNodeDef.getType();
			if(NodeType.EXCLUSIVEGATEWAY.equals(nodeType)||NodeType.INCLUSIVEGATEWAY.equals(nodeType)||NodeType.PARALLELGATEWAY.equals(nodeType)){
				// A gateway with more than one incoming node is dropped and its branches are not
				// followed; only gateways with exactly one incoming node are returned.
				if(this.isStartGateWay(bpmNodeDef)){//起始网关直接加入
					returnList.add(bpmNodeDef);
				}
				
		    }else if(NodeType.SUBPROCESS.equals(nodeType)){
		    	SubProcNodeDefine subProcNodeDefine = (SubProcNodeDefine)bpmNodeDef;
		    	List<IBpmNodeDefine> nodeList=subProcNodeDefine.getBpmChildProcDefine().getBpmNodeDefineList();
		    	//从子流程的开始节点继续查找
		    	for(IBpmNodeDefine nodeDefine:nodeList){
		    		// Only the first START node of the child process is followed; a child process
		    		// with no START node adds nothing.
		    		if(nodeDefine.getType().equals(NodeType.START)){
		    			//获取子流程的开始节点的outgoingNodeList，然后再来判断下一步
		    			returnList.addAll(handlerOutgoingNodes(nodeDefine.getOutgoingNodeList()));
		    			break;
		    		}
		    	}
		    } else {
		    	returnList.add(bpmNodeDef);
		    }
		}
		return returnList;
	}
	
	
	@ApiOperation(value="驳回", notes="驳回")
	@Override
	public APIResult<Map<String, Object>> toReject(@ApiParam(name="taskId",value="任务taskId",required=true) @RequestParam(name="taskId",required=true)String taskId) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {		
			BpmPermissionUtil.validatePermission(taskId, ActionType.REJECT.getKey(), ContextUtil.getCurrentUserId());
			
			BpmTaskPo task = (BpmTaskPo) bpmTaskRepository.get(taskId);
			// A missing task is reported as an error result and not as an exception, so the catch
			// below is skipped.
			if(BeanUtils.isEmpty(task)){
				result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
				result.setMessage(I18nUtil.getMessage(StringUtil.build("state.", StateEnum.ERROR_BPMN_TASK.getCode())));
				result.setCause(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.toReject.done"));
				return result;
			}
			String procDefId = task.getProcDefId();
			String nodeId = task.getNodeId();
			List<IBpmNodeDefine> hisBpmNodeDefs = BpmExecUtil.getHistoryListBpmNodeDefine(procDefId, nodeId, task.getProcInstId());
			// Duplicates are dropped through a HashSet, so history order is lost and sameness
			// rests on the node define's own equals and hashCode.
			hisBpmNodeDefs = new ArrayList(new HashSet(hisBpmNodeDefs));

			if (jumpRangeEnabled) {
				// When ranges are on, a node with no range record cannot be rejected at all; a
				// record with a blank reject range keeps the whole history.
				BpmDefineJumpRangePo bpmDefineJumpRange = bpmDefineJumpRangeRepository.getByDefIdNodeId(procDefId, nodeId);
				if(BeanUtils.isEmpty(bpmDefineJumpRange)){
					throw new BaseException(StateEnum.ERROR_BPMN_REJECT_NO_NODE_TO_REJECT.getCode(), StateEnum.ERROR_BPMN_REJECT_NO_NODE_TO_REJECT.getText());
				}
				String rejectJumpRange = bpmDefineJumpRange.getRejectJumpRange();
				if( StringUtil.isNotBlank(rejectJumpRange)){
					for(Iterator<IBpmNodeDefine> iterator=hisBpmNodeDefs.iterator();iterator.hasNext();){
						IBpmNodeDefine iBpmNodeDefine=iterator.next();
						// The range is tested as one plain string, so any node id that appears
						// anywhere inside it keeps its node.
						if( !rejectJumpRange.contains(iBpmNodeDefine.getNodeId())) {
							iterator.remove();
						}
					}
				}
			}else{
				// The current node is removed only when jump ranges are off; with ranges on it
				// stays if the range string contains its id.
				Iterator<IBpmNodeDefine> iterator=hisBpmNodeDefs.iterator();
				while(iterator.hasNext()){
					IBpmNodeDefine iBpmNodeDefine=iterator.next();
					if(iBpmNodeDefine.getNodeId().equalsIgnoreCase(nodeId)){
						iterator.remove();
					}
				}
            }
			//处理驳回的节点配置问题
			IBpmNodeDefine currNode = bpmDefineReader.getNode(procDefId, nodeId);
			String rejectType = currNode.getLocalProperties().getRejectType();
			// This check comes after the history filtering, but the exception is caught below and
			// becomes an error result, so no list is returned.
			if("forbidden".equalsIgnoreCase(rejectType)){
				throw new PermissionException(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.toReject.permission"));
			}
			else {
				String rejectSection = currNode.getLocalProperties().getRejectSection();
				//处理null的情况，防止影响旧数据
				if(StringUtil.isNotBlank(rejectType) && "section".equalsIgnoreCase(rejectType) && StringUtil.isNotBlank(rejectSection)){
					// Ids are split on commas without trimming, and a node stays only on an exact
					// match with one piece.
					List<String> sections = Arrays.asList(rejectSection.split(","));
					Iterator<IBpmNodeDefine> iterator = hisBpmNodeDefs.iterator();
					while(iterator.hasNext()){
						IBpmNodeDefine iBpmNodeDefine = iterator.next();
						if(!sections.contains(iBpmNodeDefine.getNodeId())){
							iterator.remove();
						}
					}
				}
			}
			
			List<IBpmNodeDefine> bpmExecUserNode = new ArrayList<IBpmNodeDefine>();
			List<IBpmNodeDefine> bpmExecGoMapUserNode = new ArrayList<IBpmNodeDefine>();
			
			List<String> nodeids = new ArrayList<String>();
			// Only user tasks are offered, each node id once. Both lists get the same nodes in the
			// same order.
			for(IBpmNodeDefine node: hisBpmNodeDefs) {
				if(node.getType().equals(NodeType.USERTASK) && !nodeids.contains(node.getNodeId())) {
					bpmExecUserNode.add(node);
					nodeids.add(node.getNodeId());
					bpmExecGoMapUserNode.add(node);
				}
			}
			
			//获取意见
			BpmCommonStatmentPo defaultCommonStatment = bpmCommonStatmentService.getDefault(TaskActionType.REJECT.getKey(), ContextUtil.getCurrentUserId());
			//添加列表
			Map<String, Object> toRejectMap = Maps.newHashMap();
			toRejectMap.put("taskId", taskId);
			toRejectMap.put("bpmExecUserNode", bpmExecUserNode);
			toRejectMap.put("bpmExecGoMapUserNode",bpmExecGoMapUserNode);
			toRejectMap.put("defaultCommonStatment", defaultCommonStatment);
			
			result.setData(toRejectMap);

		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	@ApiOperation(value="驳回发起人", notes="驳回发起人")
	@Override
	public APIResult<Map<String, Object>> toRejectStarter(@ApiParam(name="taskId",value="任务taskId",required=true) @RequestParam(name="taskId",required=true)String taskId) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try{
			BpmPermissionUtil.validatePermission(taskId, ActionType.REJECT_TO_START.getKey(), ContextUtil.getCurrentUserId());
			// The gateway validation runs before anything is loaded, so a failing task never
			// reaches the reject settings.
			BpmUtil.validationBetweenParallelOrInclusiveGateway(taskId);
			
			// This overload writes into the given result. A missing task leaves an error state
			// there, while a forbidden reject type throws and is caught below.
			toReject(taskId, result);
		}catch(Exception e){
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}
	
	@ApiOperation(value="驳回上一步", notes="驳回上一步")
	public APIResult<Map<String, Object>> toRejectToPrevious(@ApiParam(name="taskId",value="任务taskId",required=true) @RequestParam(name="taskId",required=true)String taskId) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try{
			BpmPermissionUtil.validatePermission(taskId, ActionType.REJECT_TO_PREVIOUS.getKey(), ContextUtil.getCurrentUserId());
			toReject(taskId, result);
		}catch(Exception e){
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}
	
	private void toReject(String taskId, APIResult<Map<String, Object>> result) {
		BpmTaskPo task = (BpmTaskPo) bpmTaskRepository.get(taskId);
		if(BeanUtils.isEmpty(task)){
			result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
			result.setMessage(I18nUtil.getMessage(StringUtil.build("state.", StateEnum.ERROR_BPMN_TASK.getCode())));
			result.setCause(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.toReject.done"));
			return;
		}
		IBpmNodeDefine currNode = bpmDefineReader.getNode(task.getProcDefId(), task.getNodeId());
		String rejectType = currNode.getLocalProperties().getRejectType();
		if("forbidden".equalsIgnoreCase(rejectType)){
			throw new PermissionException(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.toReject.permission"));
		}
		
		BpmCommonStatmentPo defaultCommonStatment = bpmCommonStatmentService.getDefault(ActionType.REJECT.getKey(), ContextUtil.getCurrentUserId());
		
		Map<String, Object> toRejectMap = Maps.newHashMap();
		toRejectMap.put("taskId", taskId);
		toRejectMap.put("defaultCommonStatment", defaultCommonStatment);
		result.setData(toRejectMap);
	}

	/**
	 * 驳回到发起人
	 */
	@ApiOperation(value="驳回", notes="驳回")
	@Override
	public APIResult<Map<String, Object>> toRejectToStart(@ApiParam(name="taskId",value="任务taskId",required=true) @RequestParam(name="taskId",required=true)String taskId) {

		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			BpmPermissionUtil.validatePermission(taskId, ActionType.REJECT_TO_START.getKey(), ContextUtil.getCurrentUserId());
			BpmTaskPo task = (BpmTaskPo) bpmTaskRepository.get(taskId);
			if(BeanUtils.isEmpty(task)){
				result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
				result.setMessage(I18nUtil.getMessage(StringUtil.build("state.", StateEnum.ERROR_BPMN_TASK.getCode())));
				result.setCause(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.toRejectToStart"));
				return result;
			}
			IBpmNodeDefine currNode = bpmDefineReader.getNode(task.getProcDefId(), task.getNodeId());
			String rejectType = currNode.getLocalProperties().getRejectType();
			if("forbidden".equalsIgnoreCase(rejectType)){
				throw new PermissionException(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.toReject.permission"));
			}
			
			BpmCommonStatmentPo defaultCommonStatment = bpmCommonStatmentService.getDefault(ActionType.REJECT_TO_START.getKey(), ContextUtil.getCurrentUserId());
			
			Map<String, Object> toRejectMap = Maps.newHashMap();
			toRejectMap.put("taskId", taskId);
			toRejectMap.put("defaultCommonStatment", defaultCommonStatment);
			result.setData(toRejectMap);

		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;

	}


	/**
	 * 流程任务-跳转添加会签任务
	 */
	@ApiOperation(value="跳转添加会签任务", notes="跳转添加会签任务")
	@Override
	public APIResult<Map<String, Object>> toAddSignTask(@ApiParam(name="taskId",value="任务taskId",required=true) @RequestParam(name="taskId",required=true)String taskId) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try{
			// The action key here is the literal "addSign", not a value of ActionType.
			BpmPermissionUtil.validatePermission(taskId, "addSign", ContextUtil.getCurrentUserId());
			String messageTypes = NotifyUtil.buildMessageTypeListString();
			
			result.addVariable("messageTypes", messageTypes);
		}catch(Exception e){
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		
		// The task id is added even when validation failed, so the caller always gets it back.
		result.addVariable("taskId", taskId);
		
		return result;
	}
	

	
}
