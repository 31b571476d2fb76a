package com.lc.ibps.bpmn.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.model.PartyEntity;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.vo.DataObjectVo;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmTaskMgrService;
import com.lc.ibps.bpmn.api.IBpmTaskService;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.JumpType;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.model.define.BpmDefineAttributes;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmVariableDefine;
import com.lc.ibps.bpmn.api.model.form.FormCategory;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.IExtForm;
import com.lc.ibps.bpmn.api.model.node.ProcBoDefine;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.api.service.BpmDefineService;
import com.lc.ibps.bpmn.api.service.BpmFormService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmBusRelPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskChangePo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmBusRelRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskChangeRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.BpmCmdVariableUtil;
import com.lc.ibps.bpmn.utils.BpmIdentityUtil;
import com.lc.ibps.bpmn.utils.BpmUtil;
import com.lc.ibps.bpmn.utils.PartyUtil;
import com.lc.ibps.bpmn.vo.BpmActionRejectPreviousVo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.form.api.IBoInstanceService;
import com.lc.ibps.org.api.IPartyEntityService;
import com.lc.ibps.org.party.persistence.entity.PartyEntityPo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Api(tags = "流程任务", value = "流程任务控制类")
@Service
public class BpmTaskProvider extends GenericProvider implements IBpmTaskService, IBpmTaskMgrService {
	private static Logger logger = LoggerFactory.getLogger(BpmTaskProvider.class);

	@Resource
	@Lazy
	private BpmTaskRepository bpmTaskRepository;
	@Resource
	@Lazy
	private BpmTaskChangeRepository bpmTaskChangeRepository;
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
	private BpmDefineService bpmDefineService;
	@Resource
	@Lazy
	private BpmTaskActionService bpmTaskActionService;
	@Resource
	@Lazy
	private BpmBusRelRepository bpmBusRelRepository;
	@Resource
	@Lazy
	private BpmInstRepository bpmProcInstRepository;
	@Autowired
	@Lazy
	protected IBoInstanceService boInstanceService;
	@Autowired
	@Lazy
	private IPartyEntityService partyEntityService;

	@ApiOperation(value = "流程动作-异步驳回上一步", notes = "流程动作-异步驳回上一步", hidden = true, extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> rejectToPreviousAsync(@ApiParam(name = "rejectPreviousVo", value = "驳回上一步参数对象", required = true) @RequestBody(required = true) BpmActionRejectPreviousVo rejectPreviousVo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			IbpsTaskFinishCmd cmd = getCmd(rejectPreviousVo.getTaskId(), null, rejectPreviousVo.getActionName(), null, rejectPreviousVo.getOpinion(), rejectPreviousVo.getData(), null, null, null, rejectPreviousVo.getVersion(), null, rejectPreviousVo.getBackHandMode(), rejectPreviousVo.getDestination(), rejectPreviousVo.getVariableMap(), rejectPreviousVo.getIsSaveBusinessData());

			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskId());
			}

			bpmTaskActionService.finishTaskAsync(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	@Override
	@ApiOperation(value = "根据用户查询任务", notes = "根据用户查询任务")
	public APIResult<APIPageList<BpmTaskPo>> queryByUserId(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<BpmTaskPo>> result = new APIResult<APIPageList<BpmTaskPo>>();
		try {
			QueryFilter queryFilter = getQueryFilter(request);
			List<PartyEntity> pes = new ArrayList<PartyEntity>();
			String userId = request.getParameter("userId");
			if (StringUtil.isEmpty(userId)) {
				userId = ContextUtil.getCurrentUserId();
			}
			APIResult<List<PartyEntityPo>> data = partyEntityService.findByUserId(userId);
			List<PartyEntityPo> peps = null;
			if (data.isSuccess()) {
				peps = data.getData();
				pes.addAll(peps);
			} else {
				result.setState(data.getState());
				result.setCause(data.getCause());
				return result;
			}
			Map<String, String> groups = PartyUtil.convertGroupList(pes, userId);
			List<BpmTaskPo> bpmTaskList = bpmTaskRepository.queryByUser(userId, groups, queryFilter);
			APIPageList<BpmTaskPo> pageList = getAPIPageList(bpmTaskList);
			result.setData(pageList);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	private boolean isHiddenDelegate(BpmTaskPo task) {
		IBpmProcDefine<IBpmProcExtendDefine> procDefine = bpmDefineReader.getBpmProcDefine(task.getProcDefId());
		BpmDefineAttributes attributes = procDefine.getBpmProcExtendDefine().getExtendAttributes();
		boolean allow = attributes.isAllowTransTo();
		if (allow) {
			// 存在运行中的任务变更记录时隐藏委派
			List<BpmTaskChangePo> chgList = bpmTaskChangeRepository.findByTask(task.getId(), "running");
			if (BeanUtils.isEmpty(chgList)) {
				return false;
			}
			return true;
		} else {
			// 不允许转办时隐藏委派
			return true;
		}

	}

	private void setCmd(BpmTaskPo task, String defId, String busData) {
		IBpmProcInst bpmProcInst = bpmProcInstRepository.get(task.getProcInstId());// 根据任务获取实例
		// 查找顶级实例
		IBpmProcInst topInstance = bpmProcInstRepository.getTopBpmProcInst(bpmProcInst);

		IBpmProcDefine<IBpmProcExtendDefine> bpmProcessDef = bpmDefineReader.getBpmProcDefine(defId);
		BpmProcExtendDefine bpmProcessDefExt = (BpmProcExtendDefine) bpmProcessDef.getBpmProcExtendDefine();
		ProcBoDefine boDef = bpmProcessDefExt.getBoDefine();// 获取流程绑定实体信息

		String key = boDef.getKey();
		Map<String, DataObjectModel> map = new HashMap();
		DataObjectModel dataObject = null;
		if (StringUtil.isNotBlank(key)) { // 如果流程绑定了实体

			String saveType = boDef.getSaveType(); // 数据保存类型
			dataObject = bpmBoService.getDataObjectModelByInst(topInstance);// 根据实例信息获取实体
			if (saveType.equals("instance")) {
				// 每次更新实例时，都是生成一个新数据，id不变，此处处理id值
				// 根据实体实例 获取流程实例与业务数据关联表数据，获取业务Key
				List<BpmBusRelPo> busLinks = bpmBusRelRepository.getByInst(task.getProcInstId());
				String busKey = "";
				if (BeanUtils.isNotEmpty(busLinks)) {
					busKey = busLinks.get(0).getBusinesskey();
				}
				DataObjectModel nDataObject = null;
				APIResult<DataObjectModel> dataObjectResult = boInstanceService.createDataObject(new DataObjectVo(key, boDef.getVersion(), busData));
				if (!dataObjectResult.isSuccess()) {
					throw new NotRequiredI18nException(dataObjectResult.getState(), dataObjectResult.getCause());
				}
				nDataObject = dataObjectResult.getData();
				dataObject.setId(busKey);
				dataObject.setBoDef(nDataObject.getBoDef());
				dataObject.setData(nDataObject.getData());

			} else {
				// 单实例
				dataObject.setNewData(busData);
				boInstanceService.mergeDataObject(dataObject);
			}

			if (BeanUtils.isNotEmpty(dataObject)) {
				map.put(dataObject.getBoDef().getCode(), dataObject);
			}
		}

		IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();
		cmd.setInstId(topInstance.getId());
		cmd.setBusData(busData);
		cmd.addTransitVars("bo_inst_", map);

		BpmnContextUtil.setActionCmd(cmd);

		if (!task.getProcInstId().equalsIgnoreCase(topInstance.getId())) {

			cmd = new IbpsTaskFinishCmd();
			cmd.setInstId(task.getProcInstId());
			cmd.setBusData(busData);
			cmd.addTransitVars("bo_inst_", map);

			BpmnContextUtil.setActionCmd(cmd);
		}
	}

	private IbpsTaskFinishCmd getCmd(String taskId, String taskIds, String actionName, String actionAlias, String opinion, String busData, String nodeUsers, String triggerMultiInstance, String triggerUsers, int pageVersion, String directHandlerSign, String backHandMode, String requestDestination, Map<String, String> varMap, Boolean isSaveBusinessData) {
		String jumpType = "common";
		String destination = "";

		if (StringUtil.isNotBlank(nodeUsers)) {
			List<Map> nodeUserList = JacksonUtil.getDTOList(nodeUsers, Map.class);
			if (BeanUtils.isNotEmpty(nodeUserList)) {
				Object jt = nodeUserList.get(0).get("jumpType");
				Object nid = nodeUserList.get(0).get("nodeId");
				jumpType = new String(jt == null ? "" : jt.toString());
				destination = new String(nid == null ? "" : nid.toString());

				Object executors = nodeUserList.get(0).get("executors");
				boolean isAutomaticNode = isAutomaticNode(taskId, destination);

				if (BeanUtils.isEmpty(executors) && !isAutomaticNode) {
					throw new BaseException(StateEnum.ERROR_BPMN_TASK_NO_USER.getCode(), StateEnum.ERROR_BPMN_TASK_NO_USER.getText());
				}
			}
		}

		IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();
		// 将当前请求信息传给异步执行的线程
		cmd.setServletRequestAttributes(((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()));
		cmd.setMDC(LogUtil.getMDC());

		// 预先取出当前用户信息放入cmd
		User curUser = ContextUtil.getCurrentUser();
		if (null == curUser) {
			throw new BaseException(StateEnum.ILLEGAL_ACCOUNT_USER_LOGIN_INFORMATION_IS_LOST.getCode(), StateEnum.ILLEGAL_ACCOUNT_USER_LOGIN_INFORMATION_IS_LOST.getText());
		}
		cmd.setOptIp(RequestUtil.getIpAddr(getRequest()));// 设置当前用户IP
		cmd.setCurUser(curUser.getUserId());
		cmd.setCurAccount(curUser.getAccount());// 提交用户账号
		cmd.setCurUserName(curUser.getFullname());
		cmd.setSuperUser(curUser.isSuper());
		cmd.setVersion(pageVersion);

		cmd.setJumpType(jumpType);
		cmd.setNodeUsers(nodeUsers);
		cmd.setTriggerMultiInstance(triggerMultiInstance);
		cmd.setTriggerUsers(triggerUsers);
		cmd.setBackHandMode(backHandMode);
		cmd.setDirectHandlerSign(directHandlerSign);

		if (StringUtil.isNotBlank(taskId)) {
			cmd.setTaskId(taskId);
		} else if (StringUtil.isNotBlank(taskIds)) {
			// 表示没有页面
			cmd.setTaskIds(taskIds);
			cmd.setSkipFormValidation(true);
		}
		cmd.setActionName(actionName);
		cmd.setActionAlias(actionAlias);
		cmd.addTransitVars("actionName", actionName);
		cmd.addTransitVars("actionAlias", actionAlias);

		// 如果是选择跳转和自由跳转，使用前端传过来的目标节点id
		if ((JumpType.SELECT.getKey().equals(jumpType) || JumpType.FREE.getKey().equals(jumpType)) && StringUtil.isNotBlank(destination)) {
			cmd.setDestination(destination);
		}

		// 将自定义的用户添加到变量
		Map<String, List<BpmIdentity>> specUserMap = BpmIdentityUtil.getBpmIdentity(nodeUsers);
		if (BeanUtils.isNotEmpty(specUserMap) && specUserMap.size() > 0) {
			cmd.addTransitVars("sec_bpm_node_users_", specUserMap);
			cmd.addTransitVars("bpm_node_users_", specUserMap);
		}
		if (StringUtil.isNotBlank(triggerMultiInstance)) {
			cmd.addTransitVars("triggerMultiInstance", triggerMultiInstance);
		}

		Map<String, List<BpmIdentity>> specTriggerUserMap = BpmIdentityUtil.getBpmIdentity(triggerUsers);
		if (BeanUtils.isNotEmpty(specTriggerUserMap) && specTriggerUserMap.size() > 0) {
			cmd.addTransitVars("sec_bpm_trigger_users_", specTriggerUserMap);
			cmd.addTransitVars("bpm_trigger_users_", specTriggerUserMap);
		}

		cmd.addTransitVars("backHandMode", backHandMode);

		if (ActionType.REJECT.getKey().equals(actionName) || ActionType.REVOKE.getKey().equals(actionName)) {
			destination = requestDestination;
			if (StringUtil.isNotBlank(destination)) {
				cmd.setDestination(destination);
			}
		}

		if ("true".equals(directHandlerSign)) {
			cmd.addTransitVars("signDirect", "1");
		}

		cmd.setApprovalOpinion(opinion);
		handOpinion(busData, cmd);

		if (StringUtil.isNotBlank(taskId)) {
			BpmTaskPo po = bpmTaskRepository.getTaskId(taskId);
			if (BeanUtils.isEmpty(po)) {
				throw new NoTaskException(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.getCmd.noTask", taskId));
			}
			IBpmProcInst bpmInst = bpmInstService.getProcInstByBpmnInst(po.getBpmnInstId());

			// 设置页面选项
			if (StringUtil.isNotBlank(busData)) {
				IBpmProcDefine<BpmProcExtendDefine> bpmProcessDef = bpmDefineReader.getBpmProcDefine(po.getProcDefId());
				BpmProcExtendDefine bpmProcExtendDefine = bpmProcessDef.getBpmProcExtendDefine();
				String dataSaveMode = "table";
				IExtForm globalForm = bpmProcExtendDefine.getGlobalForm();
				if (null == globalForm) {
					// 从父流程实例获取全局表单
					globalForm = BpmUtil.getParentGlobalForm(po.getProcInstId());
				}
				if (null == globalForm) {
					throw new BaseException(StateEnum.ERROR_BPMN_FORM_CONFIGURATION.getCode(), StateEnum.ERROR_BPMN_FORM_CONFIGURATION.getText());
				}
				FormCategory formCategory = globalForm.getType();
				if (FormCategory.INNER.equals(formCategory)) {
					ProcBoDefine boDef = bpmProcExtendDefine.getBoDefine();
					dataSaveMode = boDef.getSaveType();
					bpmFormService.setFormOptions(cmd, po.getProcDefId(), po.getNodeId(), bpmInst);
				} else if (FormCategory.URL_LOAD.equals(formCategory)) {
					dataSaveMode = "pair";
				} else if (FormCategory.FRAME.equals(formCategory)) {
					dataSaveMode = "pk";
				}
				cmd.setDataMode(dataSaveMode);
				cmd.setBusData(busData);
			}
			// 流程流转变量设置
			Map<String, Object> vars = getTaskVars(po.getProcDefId(), po.getNodeId(), varMap);
			cmd.setVariables(vars);
			cmd.setBusinessKey(bpmInst.getBizKey());
		}
		BpmCmdVariableUtil.setIsSaveBusinessData(cmd, isSaveBusinessData);
		return cmd;
	}

	/**
	 * 校验节点是否为自动节点
	 */
	private boolean isAutomaticNode(String taskId, String requestDestination) {
		boolean isAutomaticNode = false;
		BpmTaskPo po = bpmTaskRepository.getTaskId(taskId);
		if (BeanUtils.isNotEmpty(po)) {
			List<IBpmNodeDefine> nodeDefines = bpmDefineReader.findAutomaticNode(po.getProcDefId());
			for (IBpmNodeDefine automaticNode : nodeDefines) {
				String nodeId = automaticNode.getNodeId();
				if (nodeId.equals(requestDestination)) {
					isAutomaticNode = true;
					break;
				}
			}
		}
		return isAutomaticNode;
	}

	private Map<String, Object> getTaskVars(String procDefId, String nodeId, Map<String, String> varMap) {
		List<IBpmVariableDefine> list = bpmDefineService.getVariableDefs(procDefId, nodeId);
		Map<String, Object> params = new HashMap<>();
		if (BeanUtils.isEmpty(list))
			return params;

		params = BpmCmdVariableUtil.setGlobalVariable(varMap, list, params);
		return params;
	}
}
