package com.lc.ibps.bpmn.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.PermissionException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.MapUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmTaskMgrService;
import com.lc.ibps.bpmn.api.IBpmTaskService;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.JumpType;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.exception.HandlingTaskException;
import com.lc.ibps.bpmn.api.exception.LockedTaskException;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.exception.SuspendException;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmVariableDefine;
import com.lc.ibps.bpmn.api.model.form.FormCategory;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.IExtForm;
import com.lc.ibps.bpmn.api.model.node.ProcBoDefine;
import com.lc.ibps.bpmn.api.service.BpmDefineService;
import com.lc.ibps.bpmn.api.service.BpmFormService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.core.model.var.BpmVariableDefine;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.BpmIdentityUtil;
import com.lc.ibps.bpmn.utils.BpmUtil;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.cloud.utils.RequestUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * Provider for finishing workflow tasks: each endpoint builds an IbpsTaskFinishCmd from the
 * request and reports failures through the returned APIResult rather than throwing.
 */
@Api(tags = "流程任务", value = "流程任务控制类")
@Service
public class BpmTaskProvider extends GenericProvider implements IBpmTaskService, IBpmTaskMgrService {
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
	private IBpmDefineReader bpmDefineReader;
	@Resource
    @Lazy
	private BpmDefineService bpmDefineService;
	@Resource
    @Lazy
	private BpmTaskActionService bpmTaskActionService;

	@ApiOperation(value = "异步处理任务(批量)", notes = "异步处理任务(批量)", hidden = true, extensions = @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }))
	@Signature
	@Override
	public APIResult<Void> completeBatchAsync(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Void> result = new APIResult<Void>();
		String taskIds = RequestUtil.getString(request, "taskIds");
		if (logger.isDebugEnabled()) {
			logger.debug("completeBatch:{}", taskIds);
		}
		try {
			IbpsTaskFinishCmd cmd = getCmdFromRequestForBatch(request);
			// The batch is handed off for asynchronous finishing, so a success message only means
			// it was accepted. Failures here all map to the general task error code.
			bpmTaskActionService.finishTasksAsync(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.complete"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "处理任务", notes = "处理任务", hidden = true, extensions = @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }))
	@Signature
	@Override
	public APIResult<Void> complete(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		try {
			IbpsTaskFinishCmd cmd = getCmdFromRequest(request);

			// The uniqueness check on the task id happens before finishing the task. Only this
			// synchronous endpoint uses it; the async endpoints skip it.
			validator = BpmUtil.validationForCount(bpmTaskRepository);
			BpmUtil.validation(validator, new String[] { cmd.getTaskId() });

			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskId());
			}
			bpmTaskActionService.finishTask(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.complete"));
		} catch (LockedTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
			return result;
		} catch (SuspendException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
			return result;
		} catch (PermissionException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
			return result;
		} catch (NoTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
			return result;
		} catch (HandlingTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
			return result;
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
			return result;
		} finally {
			// This runs on every exit path. The validator is still null if building the command
			// threw before validation began.
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}

	@ApiOperation(value = "异步处理任务", notes = "异步处理任务", hidden = true, extensions = @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }))
	@Signature
	@Override
	public APIResult<Void> completeAsync(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			IbpsTaskFinishCmd cmd = getCmdFromRequest(request);
			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskId());
			}
			// Unlike complete(), this path returns the "submit" message and reports every failure
			// with the general task error code.
			bpmTaskActionService.finishTaskAsync(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	private IbpsTaskFinishCmd getCmdFromRequestForBatch(APIRequest request) {
		// In batch mode taskIds defaults to an empty string and is passed on unparsed.
		String taskIds = RequestUtil.getString(request, "taskIds", "");
		String actionName = RequestUtil.getString(request, "actionName");
		// 意见
		String opinion = RequestUtil.getString(request, "opinion");
		// 传入 form data
		String busData = RequestUtil.getString(request, "data");
		// 指定跳转到的节点及用户
		String nodeUsers = RequestUtil.getString(request, "nodeUsers");
		String directHandlerSign = RequestUtil.getString(request, "directHandlerSign");
		// 回退任务重新处理模式
		String backHandMode = RequestUtil.getString(request, "backHandMode");

		String jumpType = "common"; // 默认为普通模式
		String destination = "";// 默认为空，用于指定节点类型的userTask的Destination
		if (StringUtil.isNotBlank(nodeUsers)) {
			List<Map> nodeUserList = JacksonUtil.getDTOList(nodeUsers, Map.class);
			if (BeanUtils.isNotEmpty(nodeUserList)) {
				// Only the first nodeUsers entry supplies the jump type, target node and executors
				// check. Later entries still reach the identity map below.
				Object jt = nodeUserList.get(0).get("jumpType");
				Object nid = nodeUserList.get(0).get("nodeId");
				jumpType = new String(jt == null ? "" : jt.toString());
				destination = new String(nid == null ? "" : nid.toString());
				Object executors = nodeUserList.get(0).get("executors");
				// A nodeUsers entry with no executors fails the whole batch before the current
				// user is read.
				if (BeanUtils.isEmpty(executors)) {
					throw new BaseException(StateEnum.ERROR_BPMN_TASK_NO_USER.getCode(), StateEnum.ERROR_BPMN_TASK_NO_USER.getText(), new Object[]{});
				}
			}
		}

		IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();

		User curUser = ContextUtil.getCurrentUser();

		if (null == curUser) {
			throw new BaseException(StateEnum.ILLEGAL_ACCOUNT_USER_LOGIN_INFORMATION_IS_LOST.getCode(), StateEnum.ILLEGAL_ACCOUNT_USER_LOGIN_INFORMATION_IS_LOST.getText(), new Object[]{});
		}
		cmd.setOptIp(RequestUtil.getIpAddr(getRequest()));
		cmd.setCurUser(curUser.getUserId());
		cmd.setCurAccount(curUser.getAccount());
		cmd.setCurUserName(curUser.getFullname());
		cmd.setSuperUser(curUser.isSuper());
		cmd.setTaskIds(taskIds);
		cmd.setActionName(actionName);
		// 如果是动态模式，则进行设置
		if ((JumpType.SELECT.getKey().equals(jumpType) || JumpType.FREE.getKey().equals(jumpType)) && StringUtil.isNotBlank(destination)) {
			cmd.setDestination(destination);
		}
		
		//设置指定的节点用户
		Map<String, List<BpmIdentity>> specUserMap = BpmIdentityUtil.getBpmIdentity(nodeUsers);
		if (BeanUtils.isNotEmpty(specUserMap) && specUserMap.size() > 0) {
			cmd.addTransitVars("bpm_node_users_", specUserMap);
		}

		// 回退任务重新处理模式
		cmd.addTransitVars("backHandMode", backHandMode);

		if (ActionType.REJECT.getKey().equals(actionName)) {
			// 获取退回到的节点Id
			destination = RequestUtil.getString(request, "destination");
			if (StringUtil.isNotBlank(destination)) {
				cmd.setDestination(destination);
			}
			
		}

		if ("true".equals(directHandlerSign)) {
			cmd.addTransitVars("signDirect", "1");
		}

		// 意见内容
		cmd.setApprovalOpinion(opinion);

		// 处理表单中的意见并设置表单数据
		handOpinion(busData, cmd);

		return cmd;
	}

	/**
	 * 根据请求参数设置cmd参数,动作执行cmd
	 */
	private IbpsTaskFinishCmd getCmdFromRequest(APIRequest request) {
		String taskId = RequestUtil.getString(request, "taskId");
		String actionName = RequestUtil.getString(request, "actionName");
		String actionAlias = RequestUtil.getString(request, "actionAlias");
		// 意见
		String opinion = RequestUtil.getString(request, "opinion");
		// 传入 form data
		String busData = RequestUtil.getString(request, "data");
		// 指定跳转到的节点及用户
		String nodeUsers = RequestUtil.getString(request, "nodeUsers");
		// 多实例触发方式
		String triggerMultiInstance = RequestUtil.getString(request, "triggerMultiInstance");
		// 触发多实例的人员
		String triggerUsers = RequestUtil.getString(request, "triggerUsers");

		//版本
		int version = RequestUtil.getInt(request, "version", 0);
		// 直接处理模式
		String directHandlerSign = RequestUtil.getString(request, "directHandlerSign");
		// 回退任务重新处理模式
		String backHandMode = RequestUtil.getString(request, "backHandMode");

		String jumpType = "common"; // 默认为普通模式
		String destination = "";// 默认为空，用于指定节点类型的userTask的Destination
		if (StringUtil.isNotBlank(nodeUsers)) {
			List<Map> nodeUserList = JacksonUtil.getDTOList(nodeUsers, Map.class);
			if (BeanUtils.isNotEmpty(nodeUserList)) {
				Object jt = nodeUserList.get(0).get("jumpType");
				Object nid = nodeUserList.get(0).get("nodeId");
				jumpType = new String(jt == null ? "" : jt.toString());
				destination = new String(nid == null ? "" : nid.toString());
				Object executors = nodeUserList.get(0).get("executors");

				// The missing-executors check below is skipped when isAutomaticNode returns true.
				// The batch path has no such exemption.
				boolean isAutomaticNode = isAutomaticNode(taskId, destination);

				if (BeanUtils.isEmpty(executors) && !isAutomaticNode) {
					throw new BaseException(StateEnum.ERROR_BPMN_TASK_NO_USER.getCode(), StateEnum.ERROR_BPMN_TASK_NO_USER.getText(), new Object[]{});
				}
			}
		}

		IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();

		User curUser = ContextUtil.getCurrentUser();

		// If the login context has no user, the command fails here. A bad nodeUsers value is
		// reported first because it is parsed earlier.
		if (null == curUser) {
			throw new BaseException(StateEnum.ILLEGAL_ACCOUNT_USER_LOGIN_INFORMATION_IS_LOST.getCode(), StateEnum.ILLEGAL_ACCOUNT_USER_LOGIN_INFORMATION_IS_LOST.getText(), new Object[]{});
		}
		cmd.setOptIp(RequestUtil.getIpAddr(getRequest()));
		cmd.setCurUser(curUser.getUserId());
		cmd.setCurAccount(curUser.getAccount());
		cmd.setCurUserName(curUser.getFullname());
		cmd.setSuperUser(curUser.isSuper());
		cmd.setVersion(version);
		cmd.setTaskId(taskId);
		cmd.setActionName(actionName);
		cmd.setActionAlias(actionAlias);
		// 如果是动态模式，则进行设置
		if ((JumpType.SELECT.getKey().equals(jumpType) || JumpType.FREE.getKey().equals(jumpType)) && StringUtil.isNotBlank(destination)) {
			cmd.setDestination(destination);
		}
		
		//设置指定的节点用户
		Map<String, List<BpmIdentity>> specUserMap = BpmIdentityUtil.getBpmIdentity(nodeUsers);
		if (BeanUtils.isNotEmpty(specUserMap) && specUserMap.size() > 0) {
			// The single-task path stores the node users under both the "sec_" key and the plain
			// key, while the batch path stores only the plain key.
			cmd.addTransitVars("sec_bpm_node_users_", specUserMap);
			cmd.addTransitVars("bpm_node_users_", specUserMap);
		}
		
		// 多实例触发方式
		if(StringUtil.isNotBlank(triggerMultiInstance)){
			cmd.addTransitVars("triggerMultiInstance", triggerMultiInstance);
		}
		
		// 指定触发多实例的人员信息
		Map<String, List<BpmIdentity>> specTriggerUserMap = BpmIdentityUtil.getBpmIdentity(triggerUsers);
		if (BeanUtils.isNotEmpty(specTriggerUserMap) && specTriggerUserMap.size() > 0) {
			cmd.addTransitVars("sec_bpm_trigger_users_", specTriggerUserMap);
			cmd.addTransitVars("bpm_trigger_users_", specTriggerUserMap);
		}

		// 回退任务重新处理模式
		cmd.addTransitVars("backHandMode", backHandMode);

		// For a reject, a non-blank "destination" request field overrides any destination taken
		// from nodeUsers.
		if (ActionType.REJECT.getKey().equals(actionName)) {
			// 获取退回到的节点Id
			destination = RequestUtil.getString(request, "destination");
			if (StringUtil.isNotBlank(destination)) {
				cmd.setDestination(destination);
			}
			
		}

		// Only the exact string "true" turns on direct handling; any other value, including null,
		// leaves it off.
		if ("true".equals(directHandlerSign)) {
			cmd.addTransitVars("signDirect", "1");
		}

		// 意见内容
		cmd.setApprovalOpinion(opinion);

		// 处理表单中的意见并设置表单数据
		handOpinion(busData, cmd);

		// The task is looked up only after the command fields are filled. An unknown id raises
		// NoTaskException carrying the id, which complete() maps to ERROR_BPMN_NO_TASK.
		BpmTaskPo po = bpmTaskRepository.getTaskId(taskId);
        if (BeanUtils.isEmpty(po)) {
            throw new NoTaskException(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.getCmd.noTask", new Object[]{taskId}));
        }

		IBpmProcInst bpmInst = bpmInstService.getProcInstByBpmnInst(po.getBpmnInstId());

		// 表单数据处理
        if (StringUtil.isNotBlank(busData)) {
        	IBpmProcDefine<BpmProcExtendDefine> bpmProcessDef = bpmDefineReader.getBpmProcDefine(po.getProcDefId());

            BpmProcExtendDefine bpmProcExtendDefine = bpmProcessDef.getBpmProcExtendDefine();
            // 数据保存方式
        	String dataSaveMode = "table";
        	// 流程的全局表单
        	IExtForm globalForm = bpmProcExtendDefine.getGlobalForm();
        	
        	// When this process has no global form, the parent process's global form is used. If
        	// neither has one, the submit fails with a form configuration error.
        	if(null == globalForm){
        		// 没有全局表单时，按父流程获取全局表单
				globalForm = BpmUtil.getParentGlobalForm(po.getProcInstId());
			}
        	
        	if(null == globalForm){
        		throw new BaseException(StateEnum.ERROR_BPMN_FORM_CONFIGURATION.getCode(),StateEnum.ERROR_BPMN_FORM_CONFIGURATION.getText(), new Object[]{});
        	}
        	
        	FormCategory formCategory = globalForm.getType();
        	// 内置表单
        	if (FormCategory.INNER.equals(formCategory)) {
        		ProcBoDefine boDef = bpmProcExtendDefine.getBoDefine();
        		dataSaveMode = boDef.getSaveType();
        		bpmFormService.setFormOptions(cmd, po.getProcDefId(), po.getNodeId(), bpmInst);
        	}else if (FormCategory.URL_LOAD.equals(formCategory)) {
        		// 外部url表单, 也认为是 pair
        		dataSaveMode = "pair";
        	}else if(FormCategory.FRAME.equals(formCategory)){
        		dataSaveMode = "pk";
        	} 
        	cmd.setDataMode(dataSaveMode);
        	cmd.setBusData(busData);
        }
        
        Map<String,Object> vars= getTaskVars(po.getProcDefId(), po.getNodeId(), request);
        cmd.setVariables(vars);
        // The business key comes from the process instance that owns the task.
        cmd.setBusinessKey(bpmInst.getBizKey());

		return cmd;
	}

	// 只获取节点上定义到的
	private Map<String,Object> getTaskVars(String procDefId,String nodeId,APIRequest request){
		Map<String,Object> params=new HashMap<String,Object>();
		List<IBpmVariableDefine> list = bpmDefineService.getVariableDefs(procDefId, nodeId);
		if(BeanUtils.isEmpty(list)){
			return params;
		}
		String vars=RequestUtil.getString(request, "vars");
		Map<String,Object> varMap= JacksonUtil.toMap(vars);
		if(BeanUtils.isEmpty(varMap)){
			varMap=new HashMap<String, Object>();
		}
		for(IBpmVariableDefine varDef:list){
			// Each value is read as a string and converted by the variable's data type. Values
			// that are absent or blank are left out of the map rather than set to null.
			String reqValue =(String) varMap.get(varDef.getKey());
			if(StringUtil.isNotBlank(reqValue)){
				Object convertVal = BpmVariableDefine.getValue(varDef.getDataType(), reqValue);
				
				params.put(varDef.getKey(), convertVal);
			}
			
		}
		return params;
	}

	/**
	 * 处理表单数据中的意见，并把去掉意见后的数据设置为表单数据
	 */
	private void handOpinion(String data, IbpsTaskFinishCmd cmd) {
		if (StringUtil.isEmpty(data)) {
			return;
		}
		String opinion = "";
		Map<String, Object> dataMap = JacksonUtil.toMap(data);
		// Without "__form_opinion" the command's business data is left untouched here.
		if (!dataMap.containsKey("__form_opinion")) {
			return;
		}
		// The first form-opinion entry with a non-blank value wins: its key becomes the opinion
		// identity, and its text replaces the opinion already set from the "opinion" request
		// field. If every entry is blank, the request opinion stays in place.
		Map<String, Object> opinionJson = (Map) MapUtil.get(dataMap, "__form_opinion", null,null);
		String opinionName = "";
		for (Map.Entry<String, Object> entry : opinionJson.entrySet()) {
			opinionName = entry.getKey();
			opinion = MapUtil.getString(opinionJson, opinionName);
			if (StringUtil.isNotBlank(opinion)) {
				cmd.setOpinionIdentity(opinionName);
				cmd.setApprovalOpinion(opinion);
				break;
			}
		}
		// The opinion block is removed even when no entry was used, so the stored form data never
		// carries "__form_opinion".
		dataMap.remove("__form_opinion");
		data = JacksonUtil.toJsonString(dataMap);
		cmd.setBusData(data);
	}


}
