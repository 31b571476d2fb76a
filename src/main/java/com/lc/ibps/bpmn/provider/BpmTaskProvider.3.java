package com.lc.ibps.bpmn.provider;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.model.PartyEntity;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.api.form.vo.FormPermissionVo;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.core.exception.PermissionException;
import com.lc.ibps.base.core.monitor.StopWatchUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmTaskMgrService;
import com.lc.ibps.bpmn.api.IBpmTaskService;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.exception.HandlingTaskException;
import com.lc.ibps.bpmn.api.exception.LockedTaskException;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.exception.SuspendException;
import com.lc.ibps.bpmn.api.model.define.NodeAttributes;
import com.lc.ibps.bpmn.api.model.form.FormCategory;
import com.lc.ibps.bpmn.api.model.form.IFormModel;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.Button;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.api.service.BpmFormService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.builder.FmAttachmentTreeBuilder;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.persistence.entity.BpmInstAttachmentPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.persistence.model.FmAttachmentTreeVo;
import com.lc.ibps.bpmn.repository.BpmInstAttachmentRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.BpmButtonUtil;
import com.lc.ibps.bpmn.utils.BpmUtil;
import com.lc.ibps.bpmn.utils.PartyUtil;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.cloud.vo.IdKeyVo;
import com.lc.ibps.common.api.ISystemService;
import com.lc.ibps.common.serv.persistence.entity.SystemPo;
import com.lc.ibps.file.server.api.IAttachmentService;
import com.lc.ibps.form.api.IFormRightsMgrService;
import com.lc.ibps.org.api.IPartyEntityService;
import com.lc.ibps.org.party.persistence.entity.PartyEntityPo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

@Api(tags = "流程任务", value = "流程任务控制类")
@Service
public class BpmTaskProvider extends GenericProvider implements IBpmTaskService ,IBpmTaskMgrService {
	
	private static Logger logger = LoggerFactory.getLogger(BpmTaskProvider.class);
	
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
	private BpmTaskActionService bpmTaskActionService;
	@Resource
	@Lazy
	private BpmInstRepository bpmProcInstRepository;
	@Autowired
	@Lazy
	private IFormRightsMgrService formRightsMgrService;
	@Autowired
	@Lazy
	private IPartyEntityService  partyEntityService;
	@Resource
	@Lazy
	private IAttachmentService attachmentService;
	@Resource
	@Lazy
	private BpmInstAttachmentRepository bpmInstAttachmentRepository;
	@Autowired
	@Lazy
	private ISystemService  systemService;
	
	/**
	 * Builds the task detail for the FM client. The result holds the form model, business data,
	 * permissions, buttons and an "attributes" map, and their contents depend on the instance
	 * display type and the mobile flag.
	 */
	@Override
	@ApiOperation(value = "获取任务的详情-FM", notes = "获取任务的详情-FM")
	public APIResult<Map<String, Object>> getFormDataFm(
			@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId,
			@ApiParam(name = "actionEntry", value = "审批动作", required = false) @RequestParam(name = "actionEntry", required = false) String actionEntry,
			@ApiParam(name = "isMobile", value = "是否移动端请求", required = false) @RequestParam(name = "isMobile", required = false, defaultValue="false") Boolean isMobile) {
		
		APIResult<Map<String, Object>> result = new APIResult<Map<String,Object>>();
		User curUser = ContextUtil.getCurrentUser();
		Map<String, Object> map = Maps.newHashMap();
		DataObjectModel dataObject = null;
		IFormModel formModel = null;
		String permissions = "";
		List<Button> buttons = null;
		BpmTaskPo task;
		
		//-----------------耗时分析 start-------------------//
		String localId = UniqueIdUtil.getId();
		String step = "task.getFormData";
		StopWatchUtil.initAndStartLocal(localId,Level.DEBUG,step,"bpmTaskRepository.get");
		
		try {
			// The update flag covers only this one read of the task row and is cleared straight
			// after, so later repository reads in this request run without it.
			bpmTaskRepository.setForUpdate();
			task = bpmTaskRepository.get(taskId);
			bpmTaskRepository.removeForUpdate();
			if (BeanUtils.isEmpty(task)) {
				String cause = I18nUtil.getMessage(StringUtil.build("state.",StateEnum.ERROR_BPMN_NO_TASK.getCode()),taskId);
				result.setState(StateEnum.ERROR_BPMN_NO_TASK.getCode());
				result.setMessage(cause);
				result.setCause(cause);
				return result;
			}
			String procInstId = task.getProcInstId();
			String defId = task.getProcDefId();
			String nodeId = task.getNodeId();
			StopWatchUtil.stopAndStartNewLocal(localId,step,"bpmInstService.getProcInst");
			IBpmProcInst bpmProcessInstance = bpmInstService.getProcInst(procInstId);
			// The form model, business data and form permissions are loaded only for a blank or
			// "normal" display type. For "url" and "pdf" the map gets no formModel, boData,
			// version or permissions keys.
			if (StringUtil.isBlank(bpmProcessInstance.getDisplayFormType()) || "normal".equalsIgnoreCase(bpmProcessInstance.getDisplayFormType())) {
				StopWatchUtil.stopAndStartNewLocal(localId,step,"bpmFormService.getByDefId");
				formModel = bpmFormService.getByDefId(defId, nodeId, bpmProcessInstance);
				StopWatchUtil.stopAndStartNewLocal(localId,step,"bpmBoService.getDataObjectModelByInst");
				dataObject = bpmBoService.getDataObjectModelByInst(bpmProcessInstance);
				// 内置表单需要获取表单权限
				if (BeanUtils.isNotEmpty(formModel) && FormCategory.INNER.equals(formModel.getType())) {
					Map<String, String> rightsMap = new HashMap<String, String>();
					rightsMap.put("flowKey", bpmProcessInstance.getProcDefKey());
					rightsMap.put("nodeId", nodeId);
					// A parent instance id of "0" marks a top-level instance. For any other value
					// the parent's definition key is also sent, so the rights lookup can take the
					// parent flow into account.
					if (!"0".equals(bpmProcessInstance.getParentInstId())) {
						BpmInstPo pInstPo = bpmProcInstRepository.get(bpmProcessInstance.getParentInstId());
						rightsMap.put("parentFlowKey", pInstPo.getProcDefKey());
					}
					StopWatchUtil.stopAndStartNewLocal(localId,step,"formRightsMgrService.getPermission2");
					APIResult<String> permissionsResult = formRightsMgrService.getPermission2(new FormPermissionVo(formModel.getFormSource(), ContextUtil.getCurrentUserId(), formModel.getKey(), rightsMap));
					// A failed rights lookup ends the request early, returning the callee's state
					// and cause but no message.
					if (!permissionsResult.isSuccess()) {
						result.setState(permissionsResult.getState());
						result.setCause(permissionsResult.getCause());
						return result;
					}
					permissions = permissionsResult.getData();
				}

				map.put("formModel", formModel);					// 表单模型对象
				map.put("boData", BeanUtils.isNotEmpty(dataObject)?dataObject.getData():null);		// 业务数据对象实例
				map.put("version", BeanUtils.isNotEmpty(dataObject)?dataObject.getVersion():0);	// 数据对象版本
				map.put("permissions", permissions);
			}

			// 属性定义
			Map<String, Object> attributes = Maps.newHashMap();
			// With the "url" display type, buttons and node attributes are skipped. Only the base
			// attributes set after this block are returned.
			if (!"url".equalsIgnoreCase(bpmProcessInstance.getDisplayFormType())) {
				// Task节点
				StopWatchUtil.stopAndStartNewLocal(localId,step,"bpmDefineReader.getNode");
				IBpmNodeDefine taskNodeDef = (IBpmNodeDefine) BeanUtils.copy(bpmDefineReader.getNode(defId, nodeId));

				// 待办任务的按钮权限过滤
				List<PartyEntity> groups = new ArrayList<PartyEntity>();
				StopWatchUtil.stopAndStartNewLocal(localId,step,"partyEntityService.findByAccount");
				APIResult<List<PartyEntityPo>> entitysResult = partyEntityService.findByAccount(curUser.getAccount());
				if (!entitysResult.isSuccess()) {
					result.setState(entitysResult.getState());
					result.setCause(entitysResult.getCause());
					return result;
				}
				if (BeanUtils.isNotEmpty(entitysResult.getData())) {
					groups.addAll(entitysResult.getData());
				}
				StopWatchUtil.stopAndStartNewLocal(localId,step,"PartyUtil.partyToGroupId");
				List<String> gids = PartyUtil.partyToGroupId(groups);
				
				StopWatchUtil.stopAndStartNewLocal(localId,step,"getButton");
				buttons = BpmButtonUtil.getButton(curUser, dataObject, task, taskNodeDef, gids);
				
				// 从审批列表进入时按授权过滤按钮
				if ("approval".equals(actionEntry)) {
					StopWatchUtil.stopAndStartNewLocal(localId,step,"BpmButtonUtil.authDefFilterButton");
					BpmButtonUtil.authDefFilterButton(buttons, task);
				}

				if (BeanUtils.isNotEmpty(formModel)) {
					map.put("formModelType", formModel.getType().value());
					// For a NONE form type the task buttons are replaced by the instance defaults.
					// Setting formModel to null only affects the later steps (form opinion, form
					// data); the "formModel" entry already put in the map keeps the original
					// object.
					if (FormCategory.NONE.equals(formModel.getType())) {
						// 非表单模式使用实例默认按钮
						buttons = BpmButtonUtil.getInstButton(bpmProcessInstance, false);
						formModel = null;
					}
				}

				// 上传按钮过滤
				NodeAttributes properties = taskNodeDef.getLocalProperties();
				// Upload is off unless the node sets uploadFileOrNot to something other than blank
				// or "N". Iterator.remove is used because removing from the list inside a for-each
				// loop throws ConcurrentModificationException.
				if (BeanUtils.isNotEmpty(buttons) && (StringUtil.isBlank(properties.getUploadFileOrNot()) || "N".equals(properties.getUploadFileOrNot()))) {
					Iterator<Button> it = buttons.iterator();
					while (it.hasNext()) {
						Button btn = it.next();
						if ("uploadAtta".equalsIgnoreCase(btn.getAlias())) {
							it.remove();
						}
					}
				}
				
				// The authorization-file download button is kept only for the "pdf" display type.
				if (!"pdf".equalsIgnoreCase(bpmProcessInstance.getDisplayFormType())) {
					//授权委托文件按钮过滤
					Iterator<Button> it = buttons.iterator();
					while (it.hasNext()) {
						Button btn = it.next();
						if (ActionType.SQWJ_DOWNLOAD.getKey().equalsIgnoreCase(btn.getAlias())) {
							it.remove();
						}
					}
				}

				map.put("buttons", buttons);		// 工具栏
				
				boolean isHideOpinion = false;
				boolean isHidePath = false;
				boolean isCommonJumpType = false;
				boolean isEnd = false;
				if (taskNodeDef != null) {
					StopWatchUtil.stopAndStartNewLocal(localId,step,"handlerSelectOutgoingNodes");	
					NodeAttributes nodeAttributes = (NodeAttributes)taskNodeDef.getLocalProperties();
					isHideOpinion = BeanUtils.isNotEmpty(nodeAttributes) ? nodeAttributes.isHideOpinion() : isHideOpinion;
					isHidePath = BeanUtils.isNotEmpty(nodeAttributes) ? nodeAttributes.isHidePath() : isHidePath;
					isCommonJumpType = BeanUtils.isNotEmpty(nodeAttributes)? nodeAttributes.getJumpType().equals("common") : isCommonJumpType;
					
					List<IBpmNodeDefine> outcomeNodesss = taskNodeDef.getOutgoingNodeList();
					
					// isEnd is true when every outgoing node left after handler selection is an
					// END node, or there are none. For example, [END] gives true, and [END,
					// userTask] gives false.
					List<IBpmNodeDefine> handlerSelectOutcomeNodes = this.handlerSelectOutgoingNodes(outcomeNodesss);
					// The list is copied so that removeAll below never changes the list returned
					// by handlerSelectOutgoingNodes.
					List<IBpmNodeDefine> pathOutgoingNodes = Lists.newArrayList(handlerSelectOutcomeNodes);
					
					// 去掉结束节点后没有后续节点则为最后一个节点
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
				
				// 表单意见
				if (BeanUtils.isNotEmpty(formModel) && formModel.hasFormOpinion()) {
					StopWatchUtil.stopAndStartNewLocal(localId,step,"bpmFormService.getFormOpinion");	
					Map<String, Object> formOpinionMap = bpmFormService.getFormOpinion(defId, procInstId, curUser.getUserId());
					attributes.putAll(formOpinionMap);
				}

				// 表单数据
				StopWatchUtil.stopAndStartNewLocal(localId,step,"bpmFormService.getFormInstData");	
				bpmFormService.getFormInstData(defId, procInstId, curUser.getUserId(), BeanUtils.isNotEmpty(formModel)?formModel.getFormData():null, attributes);

				// 实例业务属性
				attributes.put("nodeId", nodeId);
				attributes.put("proInstId", procInstId);
				attributes.put("isHideOpinion", isHideOpinion);
				attributes.put("isHidePath", isHidePath);
				attributes.put("isCommonJumpType", isCommonJumpType);
				attributes.put("isHiddenDelegate", this.isHiddenDelegate(task));	// 是否需要将转办/委托按钮隐藏
				attributes.put("isEnd", isEnd);
				
				// For "pdf", the file name is looked up by the instance's sqwjId, and the result
				// map is keyed by that same id. If the transfer fails or returns nothing, sqwjName
				// is left out.
				if ("pdf".equalsIgnoreCase(bpmProcessInstance.getDisplayFormType())) {
					
					List<String> ids = Lists.newArrayList(); 
					ids.add(bpmProcessInstance.getSqwjId());
					IdKeyVo idKeyVo = new IdKeyVo(ids);		// 参数
					
					APIResult<Map<String,Map<String,String>>> attachResult = attachmentService.transfer(idKeyVo);
					
					if (attachResult.isSuccess() && BeanUtils.isNotEmpty(attachResult.getData())) {
						Map<String,Map<String,String>> dataMap = attachResult.getData();
						
						Map<String,String> attaMap = dataMap.get(bpmProcessInstance.getSqwjId());
						
						attributes.put("sqwjName", attaMap.get("fileName"));		// 授权委托文件名称
					}	
				}
				
				// isMobile is a Boolean and may be null even though it has a default, so null is
				// treated as false.
				if (isMobile != null && isMobile) {
					
					// On mobile with "pdf", the instance's display and form URL fields are copied
					// onto the task, so the client reads them from a single "task" object.
					if ("pdf".equalsIgnoreCase(bpmProcessInstance.getDisplayFormType())) {
						task.setDisplayFormType(bpmProcessInstance.getDisplayFormType());
						task.setFormUrl(bpmProcessInstance.getFormUrl());
						task.setFormUrlMobile(bpmProcessInstance.getFormUrlMobile());
						task.setFormUrlInst(bpmProcessInstance.getFormUrlInst());
						task.setFormUrlInstMobile(bpmProcessInstance.getFormUrlInstMobile());
						task.setSqwjId(bpmProcessInstance.getSqwjId());
						task.setWbdh(bpmProcessInstance.getWbdh());
						task.setSsxxbm(bpmProcessInstance.getSsxxbm());
						task.setBizData(bpmProcessInstance.getBizData());
						 
						attributes.put("task", task);
					}
					
					List<BpmInstAttachmentPo>  list = (List<BpmInstAttachmentPo>) bpmInstAttachmentRepository.findTreeData(bpmProcessInstance.getId());
					List<FmAttachmentTreeVo>  treeList = FmAttachmentTreeBuilder.buildMobile(list);
					
					attributes.put("attachments", treeList);		// 附件树
					
					SystemPo system = null;
					
					APIResult<SystemPo> systemResult = systemService.getByAlias(bpmProcessInstance.getSysAlias());
					if (systemResult.isSuccess() && BeanUtils.isNotEmpty(systemResult)) {
						system = systemResult.getData();
					}
					
					attributes.put("system", system);		// 系统配置信息
				}
			}
			
			// These attributes are set for every display type, including "url".
			attributes.put("suspendState", task.getSuspendState());
			attributes.put("sqwjId", bpmProcessInstance.getSqwjId());
			attributes.put("displayFormType", bpmProcessInstance.getDisplayFormType());
			attributes.put("formUrl", bpmProcessInstance.getFormUrl());
			attributes.put("formUrlMobile", bpmProcessInstance.getFormUrlMobile());
			attributes.put("formUrlInst", bpmProcessInstance.getFormUrlInst());
			attributes.put("formUrlInstMobile", bpmProcessInstance.getFormUrlInstMobile());

			map.put("attributes", attributes);					// 实例属性
			result.setData(map);
			
		} catch (Exception e) {
			// Any failure, including a missing instance or node, is reported as the generic task
			// error code.
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		} finally {
			StopWatchUtil.stopAndPrintLocal(localId,step);
		}

		return result;
	
	}

	/**
	 * Completes several tasks in one call. taskIds is read here only for the debug log; the
	 * command is built from the request separately.
	 */
	@Override
	@Signature
	@ApiOperation(value="处理任务(批量)", notes="处理任务(批量)",hidden=true,extensions={@Extension(properties ={@ExtensionProperty(name="submitCtrl", value="Y")})})
	public APIResult<Void> completeBatch(@ApiParam(name="request",value="传入查询请求json字符串",required=true) @RequestBody(required=true) APIRequest request) {
		APIResult<Void> result = new APIResult<Void>();
		
		String taskIds = RequestUtil.getString(request, "taskIds");
		if(logger.isDebugEnabled()){
			logger.debug("completeBatch:{}",taskIds);
		}
		IHandlerValidator<UniqueHandlerValidation> validator=null;
		try {
			IbpsTaskFinishCmd cmd = getCmdFromRequestForBatch(request);
			validator = BpmUtil.validationForBatch(bpmTaskRepository);
			// The task ids are comma-separated, and each one is checked by the validator before
			// any task is finished.
			BpmUtil.validation(validator, cmd.getTaskIds().split(","));
			bpmTaskActionService.finishTasks(cmd);
			
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.agree", new Object[]{""}));
		} catch (LockedTaskException e) {
			// 被锁定异常
			setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
		} catch (SuspendException e) {
			// 任务暂停
			setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
		} catch (PermissionException e) {
			// 用户权限异常
			setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
		} catch (NoTaskException e) {
			// 任务不存在
			setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
		} catch (HandlingTaskException e) {
			// 执行任务异常
			setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		} finally {
			// This runs on success and on failure so the validator can release whatever it
			// registered. If building the command throws, validator is still null at this point.
			HandlerValidationUtil.processAfterInvoke(validator);
		}	
		

		return result;
	}

}
