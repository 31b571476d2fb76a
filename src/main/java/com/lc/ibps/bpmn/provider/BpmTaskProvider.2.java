package com.lc.ibps.bpmn.provider;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.model.PartyEntity;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.api.form.vo.FormPermissionVo;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.core.monitor.StopWatchUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmTaskMgrService;
import com.lc.ibps.bpmn.api.IBpmTaskService;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.define.NodeAttributes;
import com.lc.ibps.bpmn.api.model.form.FormCategory;
import com.lc.ibps.bpmn.api.model.form.IFormModel;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.Button;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.api.service.BpmFormService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.BpmButtonUtil;
import com.lc.ibps.bpmn.utils.PartyUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.form.api.IFormRightsMgrService;
import com.lc.ibps.org.api.IPartyEntityService;
import com.lc.ibps.org.party.persistence.entity.PartyEntityPo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import org.slf4j.event.Level;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 流程任务 相关接口
 *
 */
@Api(tags = "流程任务", value = "流程任务控制类")
@Service
public class BpmTaskProvider extends GenericProvider implements IBpmTaskService, IBpmTaskMgrService {
    @Resource
    @Lazy
    private BpmTaskRepository bpmTaskRepository;
    @Resource
    @Lazy
    private BpmProcInstService bpmInstService;
    @Resource
    @Lazy
    private BpmFormService bpmFormService;
    @Resource
    @Lazy
    private BpmBoService bpmBoService;
    @Resource
    @Lazy
    private IBpmDefineReader bpmDefineReader;
    @Resource
    @Lazy
    private BpmInstRepository bpmProcInstRepository;
    @Autowired
    @Lazy
    private IFormRightsMgrService formRightsMgrService;
    @Autowired
    @Lazy
    private IPartyEntityService partyEntityService;

    
    /**
     * 获取任务的详情
     *
     */
    @Override
	@ApiOperation(value = "获取任务的详情", notes = "获取任务的详情")
	public APIResult<Map<String, Object>> getFormData(
			@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId,
    		@ApiParam(name = "actionEntry", value = "审批动作", required = false) @RequestParam(name = "actionEntry", required = false) String actionEntry){
    	APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
    	User curUser = ContextUtil.getCurrentUser();    	
    	Map<String,Object> map = Maps.newHashMap();
        DataObjectModel dataObject = null;
        IFormModel formModel = null;
        String permissions = "";
        List<Button> buttons = null;
        
        String localId = UniqueIdUtil.getId();
    	String step = "task.getFormData";
        StopWatchUtil.initAndStartLocal(localId, Level.DEBUG, step, "bpmTaskRepository.get");
        try {
	    	BpmTaskPo task = (BpmTaskPo) bpmTaskRepository.get(taskId);
	    	if(BeanUtils.isEmpty(task)){
	    		String cause = I18nUtil.getMessage(StringUtil.build("state.", StateEnum.ERROR_BPMN_NO_TASK.getCode()),
	                        taskId);
	    		result.setState(StateEnum.ERROR_BPMN_NO_TASK.getCode());
	    		result.setMessage(cause);
	    		result.setCause(cause);
	            return result;
	    	}
	    	String procInstId = task.getProcInstId();
	        String defId = task.getProcDefId();
	        String nodeId = task.getNodeId();
			StopWatchUtil.stopAndStartNewLocal(localId, step, "bpmInstService.getProcInst");
			IBpmProcInst bpmProcessInstance = bpmInstService.getProcInst(procInstId);
			StopWatchUtil.stopAndStartNewLocal(localId, step, "bpmFormService.getByDefId");
			formModel = bpmFormService.getByDefId(defId, nodeId, bpmProcessInstance);
			StopWatchUtil.stopAndStartNewLocal(localId, step, "bpmBoService.getDataObjectModelByInst");
	        dataObject = bpmBoService.getDataObjectModelByInst(bpmProcessInstance);
	        if (BeanUtils.isNotEmpty(formModel) && FormCategory.INNER.equals(formModel.getType())) {
	            Map<String,String> rightsMap = new HashMap<String,String>();
	            rightsMap.put("flowKey", bpmProcessInstance.getProcDefKey());
	            rightsMap.put("nodeId", nodeId);
	            if(!("0".equals(bpmProcessInstance.getParentInstId()))) {
	                BpmInstPo pInstPo =  bpmProcInstRepository.get(bpmProcessInstance.getParentInstId());
	                rightsMap.put("parentFlowKey", pInstPo.getProcDefKey());
	            }
	            StopWatchUtil.stopAndStartNewLocal(localId, step, "formRightsMgrService.getPermission2");
	            APIResult<String> permissionsResult = formRightsMgrService.getPermission2(new FormPermissionVo(formModel.getFormSource(),ContextUtil.getCurrentUserId(),formModel.getKey(),rightsMap));
	            if(!permissionsResult.isSuccess()){
	        		result.setState(permissionsResult.getState());
	        		result.setCause(permissionsResult.getCause());
	                return result;
	            }
	            permissions = permissionsResult.getData();
	        }
        
	        map.put("formModel", formModel);
	        map.put("boData", BeanUtils.isNotEmpty(dataObject) ? dataObject.getData() : null);
	        map.put("version", BeanUtils.isNotEmpty(dataObject) ? dataObject.getVersion() : 0);
	        map.put("permissions", permissions);

	        Map<String, Object> attributes = Maps.newHashMap();


	        StopWatchUtil.stopAndStartNewLocal(localId, step, "bpmDefineReader.getNode");
	        IBpmNodeDefine taskNodeDef = BeanUtils.copy(bpmDefineReader.getNode(defId, nodeId));

	        List<PartyEntity> groups = new ArrayList<>();
	        StopWatchUtil.stopAndStartNewLocal(localId, step, "partyEntityService.findByAccount");
	        APIResult<List<PartyEntityPo>> entitysResult = partyEntityService.findByAccount(curUser.getAccount());
	        if(!entitysResult.isSuccess()){
	        	result.setState(entitysResult.getState());
	        	result.setCause(entitysResult.getCause());
	        	return result;
	        }
        	if (BeanUtils.isNotEmpty(entitysResult.getData())) {
        		groups.addAll((Collection) entitysResult.getData());
            }

            StopWatchUtil.stopAndStartNewLocal(localId, step, "PartyUtil.partyToGroupId");
	        List<String> gids = PartyUtil.partyToGroupId(groups);
	        
	        StopWatchUtil.stopAndStartNewLocal(localId, step, "getButton");
	        if (BeanUtils.isNotEmpty(formModel)) {
	        	buttons = BpmButtonUtil.getButton(curUser, dataObject, task, taskNodeDef, gids);
	            // 从审批入口进入时按授权过滤按钮
	            if("approval".equals(actionEntry)) {
	            	StopWatchUtil.stopAndStartNewLocal(localId, step, "BpmButtonUtil.authDefFilterButton");
	            	BpmButtonUtil.authDefFilterButton(buttons, task);
	            }
	            map.put("formModelType", formModel.getType().value());
	            if (FormCategory.NONE.equals(formModel.getType())) {
	            	buttons = BpmButtonUtil.getInstButton(bpmProcessInstance, false);
	                formModel = null;
	            }
	        }

			NodeAttributes properties = taskNodeDef.getLocalProperties();
			if (BeanUtils.isNotEmpty(buttons) && (StringUtil.isBlank(properties.getUploadFileOrNot()) || "N".equals(properties.getUploadFileOrNot()))) {
	        	// 节点不允许上传附件时移除上传附件按钮
	            for(Iterator<Button> it = buttons.iterator(); it.hasNext();) {
	            	Button btn = it.next();
	            	if("uploadAtta".equalsIgnoreCase(btn.getAlias())){
		            	it.remove();
		            }
	            }
	        }
	        map.put("buttons", buttons);
			

	        boolean isHideOpinion = false; // 是否隐藏审批意见
	        boolean isHidePath = false; // 隐藏审批概要中显示路径
	        boolean isCommonJumpType = false; // 跳转类型是否为普通跳转
	        boolean isEnd = false; // 后续节点是否只有结束节点
	         
			if (taskNodeDef != null) {
				StopWatchUtil.stopAndStartNewLocal(localId, step, "handlerSelectOutgoingNodes");
				NodeAttributes nodeAttributes = (NodeAttributes) taskNodeDef
						.getLocalProperties();
				isHideOpinion = BeanUtils.isNotEmpty(nodeAttributes) ? nodeAttributes.isHideOpinion() : isHideOpinion;
				isHidePath = BeanUtils.isNotEmpty(nodeAttributes) ? nodeAttributes.isHidePath() : isHidePath;
				isCommonJumpType = BeanUtils.isNotEmpty(nodeAttributes) ? ((NodeAttributes) nodeAttributes)
						.getJumpType().equals("common") : isCommonJumpType;
				List<IBpmNodeDefine> outcomeNodes = taskNodeDef.getOutgoingNodeList();
				List<IBpmNodeDefine> handlerSelectOutcomeNodes = handlerSelectOutgoingNodes(outcomeNodes);
				List<IBpmNodeDefine> pathOutgoingNodes = Lists.newArrayList(handlerSelectOutcomeNodes);
				List<IBpmNodeDefine> removeList = new ArrayList<IBpmNodeDefine>();
				for (IBpmNodeDefine bpmNodeDef : pathOutgoingNodes) {
					if (NodeType.END.equals(bpmNodeDef.getType())) {
						removeList.add(bpmNodeDef);
					}
				}
				pathOutgoingNodes.removeAll(removeList);
				if (BeanUtils.isEmpty(pathOutgoingNodes)) {
					isEnd = true;
				}
			}
	        if (BeanUtils.isNotEmpty(formModel) && formModel.hasFormOpinion()) {
	            // 获取表单配置的审批概要设置。
	        	StopWatchUtil.stopAndStartNewLocal(localId, step, "bpmFormService.getFormOpinion");
	            Map<String, Object> formOpinionMap = bpmFormService.getFormOpinion(defId, procInstId,
	                    curUser.getUserId());
	            attributes.putAll(formOpinionMap);
	        }

			/*获取表单实例数据*/
			StopWatchUtil.stopAndStartNewLocal(localId, step, "bpmFormService.getFormInstData");
	        bpmFormService.getFormInstData(defId, procInstId, curUser.getUserId(), BeanUtils.isNotEmpty(formModel) ? formModel.getFormData() : null,
	                attributes);
			
	        attributes.put("nodeId", nodeId);
	        attributes.put("proInstId", procInstId);
	        attributes.put("isHideOpinion", isHideOpinion); // 是否隐藏审批意见
	        attributes.put("isHidePath", isHidePath); // 隐藏审批概要中显示路径
	        attributes.put("isCommonJumpType", isCommonJumpType); // 跳转类型是否为普通跳转
	        attributes.put("isHiddenDelegate", isHiddenDelegate(task));  // 是否隐藏代理
	        attributes.put("isEnd", isEnd);
			attributes.put("suspendState", task.getSuspendState());
			attributes.put("sqwjId", bpmProcessInstance.getSqwjId());
			attributes.put("displayFormType", bpmProcessInstance.getDisplayFormType());
			attributes.put("formUrl", bpmProcessInstance.getFormUrl());
			attributes.put("formUrlMobile", bpmProcessInstance.getFormUrlMobile());
			attributes.put("formUrlInst", bpmProcessInstance.getFormUrlInst());
			attributes.put("formUrlInstMobile", bpmProcessInstance.getFormUrlInstMobile());
	        map.put("attributes", attributes);
		    result.setData(map);
        } catch (Exception e) {
			setExceptionResult(result,StateEnum.ERROR_BPMN_TASK.getCode(),StateEnum.ERROR_BPMN_TASK.getText(),e);
			return result;
        }finally {
        	StopWatchUtil.stopAndPrintLocal(localId, step);
        }
        return result;
	}
}
