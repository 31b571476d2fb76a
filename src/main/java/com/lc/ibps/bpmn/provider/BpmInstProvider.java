/*
 * Exposes process-instance operations as API methods: listing and fetching instances, saving
 * drafts, starting instances synchronously or asynchronously, loading start and instance forms,
 * and reading approval history, execution paths and flow diagrams. All start and draft-saving
 * methods build their command through one of three getStartCmd overloads. Each overload resolves
 * the process definition, picks a business key, attaches business data through createCmd and sets
 * the save-mode command variables before handing an IbpsProcInstCmd to BpmProcInstService.
 * Asynchronous variants also capture the thread-bound servlet request attributes and logging MDC
 * on the command. Instance lookups usually try the running-instance repository first and fall back
 * to the history repository, and most methods report failures inside the returned APIResult
 * through setExceptionResult.
 */
package com.lc.ibps.bpmn.provider;

import cn.hutool.core.bean.BeanUtil;

import com.google.common.collect.Maps;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.api.form.vo.FormPermissionVo;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.persistence.vo.DataObjectVo;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.base.core.monitor.StopWatchUtil;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ConvertUtil;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.core.util.MapUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmInstMgrService;
import com.lc.ibps.bpmn.api.IBpmInstService;
import com.lc.ibps.bpmn.api.cmd.ProcInstCmd;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.BpmOperTypeEnum;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.identity.BpmIdentityExtractService;
import com.lc.ibps.bpmn.api.model.def.BpmDefLayout;
import com.lc.ibps.bpmn.api.model.define.BpmDefineAttributes;
import com.lc.ibps.bpmn.api.model.define.IBpmDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmVariableDefine;
import com.lc.ibps.bpmn.api.model.form.FormCategory;
import com.lc.ibps.bpmn.api.model.form.IFormModel;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.model.image.BpmProcessStatusColor;
import com.lc.ibps.bpmn.api.model.image.FlowImageStyle;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.Button;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.IExtForm;
import com.lc.ibps.bpmn.api.model.node.ProcBoDefine;
import com.lc.ibps.bpmn.api.model.task.IBpmTask;
import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;
import com.lc.ibps.bpmn.api.service.BpmApprovalService;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.api.service.BpmDefineService;
import com.lc.ibps.bpmn.api.service.BpmFormService;
import com.lc.ibps.bpmn.api.service.BpmIdentityService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.api.service.BpmProcStatusService;
import com.lc.ibps.bpmn.api.service.BpmTaskService;
import com.lc.ibps.bpmn.api.service.DiagramService;
import com.lc.ibps.bpmn.cmd.IbpsProcInstCmd;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.core.model.var.BpmVariableDefine;
import com.lc.ibps.bpmn.domain.BpmInst;
import com.lc.ibps.bpmn.domain.BpmInstAttachment;
import com.lc.ibps.bpmn.helper.BpmInstBuilder;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.entity.BpmDefineXmlPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstHisPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTrigerFlowPo;
import com.lc.ibps.bpmn.persistence.model.FlowHistoryVo;
import com.lc.ibps.bpmn.repository.BpmDefineXmlRepository;
import com.lc.ibps.bpmn.repository.BpmInstHisRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.repository.BpmTrigerFlowRepository;
import com.lc.ibps.bpmn.utils.BpmButtonUtil;
import com.lc.ibps.bpmn.utils.BpmCmdVariableUtil;
import com.lc.ibps.bpmn.utils.BpmIdentityUtil;
import com.lc.ibps.bpmn.utils.BpmOperUtil;
import com.lc.ibps.bpmn.utils.FlowStatusColorUtil;
import com.lc.ibps.bpmn.vo.BpmInstStartReturnVo;
import com.lc.ibps.bpmn.vo.BusDataStartVo;
import com.lc.ibps.bpmn.vo.FlowPathSimulationResultVo;
import com.lc.ibps.bpmn.vo.FlowPathSimulationVo;
import com.lc.ibps.bpmn.vo.PreStartVo;
import com.lc.ibps.bpmn.vo.SubDefDataStartVo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.form.api.IBoDefService;
import com.lc.ibps.form.api.IBoInstanceService;
import com.lc.ibps.form.api.IFormRightsMgrService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Resource;

import org.activiti.engine.ActivitiException;
import org.slf4j.event.Level;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Spring service implementing both the instance query contract and the instance management
 * contract. Helpers such as getQueryFilter, getAPIPageList, getRequest, setExceptionResult and
 * logger are not declared here, so they come from the inherited provider type.
 */
@Api(tags = "流程实例", value = "流程实例控制类")
@Service
public class BpmInstProvider extends GenericProvider implements IBpmInstService, IBpmInstMgrService {
	@Resource
	@Lazy
	private BpmInstRepository bpmInstRepository;
	/**
	 * Domain object that performs saving, batch removal by ids and execution-path simulation
	 * (flowPaths) for the endpoints below.
	 */
	@Resource
	@Lazy
	private BpmInst bpmInst;
	@Resource
	@Lazy
	private IBpmDefineReader bpmDefineReader;
	@Resource
	@Lazy
	private BpmDefineService bpmDefineService;
	@Resource
	@Lazy
	private BpmFormService bpmFormService;
	@Resource
	@Lazy
	private BpmBoService bpmBoService;
	@Autowired
	@Lazy
	private IFormRightsMgrService formRightsMgrService;

	@Resource
	@Lazy
	private BpmProcInstService bpmProcInstService;
	@Resource
	@Lazy
	private BpmTaskService bpmTaskService;
	@Resource
	@Lazy
	private BpmApprovalService bpmApprovalService;
	@Resource
	@Lazy
	private DiagramService diagramService;
	/**
	 * History repository consulted when an id is not found among running instances, as in
	 * getFlowImage, flowImageXml and flowHistoryAndOpinion.
	 */
	@Resource
	@Lazy
	private BpmInstHisRepository bpmInstHisRepository;
	@Resource
	@Lazy
	private BpmTaskRepository bpmTaskRepository;
	@Resource
	@Lazy
	private BpmTrigerFlowRepository bpmTrigerFlowRepository;
	@Autowired
	@Lazy
	protected IBoInstanceService boInstanceService;
	@Resource
	@Lazy
	protected BpmIdentityService bpmIdentityService;
	@Resource
	@Lazy
	protected BpmIdentityExtractService  bpmIdentityExtractService;
	@Resource
	@Lazy
	private BpmDefineXmlRepository bpmDefineXmlRepository;
	/**
	 * Supplies the per-node style map that flowImageXml uses to colour a diagram by instance
	 * status.
	 */
	@Resource
	@Lazy
	private BpmProcStatusService flowStatusService;

	@Resource
	@Lazy
	private BpmInstAttachment bpmInstAttachment;

	

	/**
	 * Paged instance list: applies a default status filter, queries scoped by the current user,
	 * then fills in user names before paging.
	 */
	@Override
    @ApiOperation(value = "【流程实例】列表", notes = "【流程实例】列表(分页条件查询)数据")
    public APIResult<APIPageList<BpmInstPo>> query(
    		@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
        APIResult<APIPageList<BpmInstPo>> result = new APIResult<APIPageList<BpmInstPo>>();
		try {
			QueryFilter queryFilter = getQueryFilter(request);

			Map<String, Object> params=queryFilter.getParams();

			// When the caller sets no status filter in either letter case, the list is limited to
			// draft, running and suspended instances; for example, empty params yield STATUS_ IN
			// (draft, running, suspend), while a caller-supplied STATUS_ is left untouched.
			if(!params.containsKey("STATUS_") && !params.containsKey("status_")){

				queryFilter.addFilterWithRealValue("STATUS_",new String[]{ProcInstStatus.STATUS_DRAFT.getKey(),ProcInstStatus.STATUS_RUNNING.getKey(),ProcInstStatus.STATUS_SUSPEND.getKey()}, new  String[]{ProcInstStatus.STATUS_DRAFT.getKey(),ProcInstStatus.STATUS_RUNNING.getKey(),ProcInstStatus.STATUS_SUSPEND.getKey()},QueryOP.IN);
			}

			User curUser=ContextUtil.getCurrentUser();

			// The repository's for-update mode is switched on only for the single query call below
			// and switched off directly after it.
			bpmInstRepository.setForUpdate();

			// The result depends on the caller: the current user's id and super-user flag are
			// passed so the repository can decide which instances this user sees.
			List<BpmInstPo> bpmInstList = bpmInstRepository.query(queryFilter,curUser.getUserId(),curUser.isSuper());

			bpmInstRepository.removeForUpdate();
			
			// 处理用户名称
			BpmInstBuilder.build(bpmInstList);

			APIPageList<BpmInstPo> apiPageList = getAPIPageList(bpmInstList);

			result.setData(apiPageList);

		} catch (Exception e) {
			// Any failure, including a missing current user, is turned into an ERROR_BPMN result
			// rather than propagated.
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
	
	@ApiOperation(value = "【流程实例】明细页面", notes = "根据id查询对象信息")
	public APIResult<BpmInstPo> get(
			@ApiParam(name = "id", value = "查询id", required = true) @RequestParam(name = "id", required = true) String id) {
		APIResult<BpmInstPo> result = new APIResult<BpmInstPo>();
		try {
			// Finished instances are no longer in the running table, so an empty result is retried
			// against history by the same id.
			BpmInstPo bpmInst = bpmInstRepository.get(id);
			if(com.lc.ibps.base.core.util.BeanUtils.isEmpty(bpmInst)){
				bpmInst= bpmInstRepository.getHistoryById(id);
			}
			result.setData(bpmInst);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}	

	@ApiOperation(value = "保存信息", notes = "保存【流程实例】信息", extensions = { @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")) })
    @Signature
	public APIResult<Void> save(
			@ApiParam(name = "bpmInstPo", value = "保存的数据", required = true) @RequestBody(required = true) BpmInstPo bpmInstPo) {
    	APIResult<Void> result = new APIResult<Void>();
		try {
			// Persistence is delegated entirely to the domain object; the response carries only a
			// localized success message.
			bpmInst.save(bpmInstPo);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.save"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
	
	@ApiOperation(value = "保存草稿", notes = "保存草稿", extensions = { @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")) })
	@Signature
	public APIResult<Void> saveDraft(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
    	APIResult<Void> result = new APIResult<Void>();
		try {
			// getStartCmd performs all validation, including rejecting a suspended definition or a
			// non-draft proInstId, before anything is saved.
			IbpsProcInstCmd cmd = getStartCmd(request);
			IBpmProcInst procInst = bpmProcInstService.saveDraft(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.saveDraft"));
			// proInstId and bizKey are returned so the client can resubmit the draft later;
			// getStartCmd then sees a draft status and reuses this bizKey.
			result.addVariable("proInstId", procInst.getId());
			result.addVariable("bizKey", procInst.getBizKey());
		} catch(ActivitiException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "保存草稿", notes = "保存草稿", extensions = { @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")) })
	@Signature
	public APIResult<Void> saveDraftAsync(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			IbpsProcInstCmd cmd = getStartCmd(request);
			// RequestContextHolder binds request attributes to the current thread, so they and the
			// logging MDC are placed on the command for use when the draft is saved off the
			// request thread.
			cmd.setServletRequestAttributes((ServletRequestAttributes)RequestContextHolder.getRequestAttributes());
			cmd.setMDC(LogUtil.getMDC());
			bpmProcInstService.saveDraftAsync(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.saveDraft"));
		} catch(ActivitiException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	
	/**
	 * 流程启动参数的获取
	 * @param request
	 * @return	业务Cmd对象
	 */
	private IbpsProcInstCmd getStartCmd(APIRequest request) {
		// defId takes precedence: when it is present the definition is loaded by id and any
		// supplied defKey is replaced by the definition's own key.
		String defId = RequestUtil.getString(request, "defId");
		String defKey = RequestUtil.getString(request, "defKey");
		IBpmDefine bpmDefine = null;
		if(StringUtil.isNotBlank(defId)) {
			bpmDefine = bpmDefineService.getBpmDefinitionByDefId(defId);
			if (com.lc.ibps.base.core.util.BeanUtils.isEmpty(bpmDefine)) {
				throw new BaseException(StateEnum.ERROR_BPMN_DEFINITION_ID_DOES_NOT_EXIST.getCode(), String.format(StateEnum.ERROR_BPMN_DEFINITION_ID_DOES_NOT_EXIST.getText(), defId), new Object[] { defId });
			}
			// Overwriting defKey keeps key and id consistent; for example defId "d1" with defKey
			// "x" ends with the key stored on definition d1, and the key lookup below is skipped.
			defKey = bpmDefine.getDefKey();
		}
		// The key lookup runs only when no definition was found by id, which after the throw above
		// means only when defId was blank.
		if(bpmDefine == null && StringUtil.isNotBlank(defKey)) {
			bpmDefine = bpmDefineService.getBpmDefinitionByDefKey(defKey, false);
			if (com.lc.ibps.base.core.util.BeanUtils.isEmpty(bpmDefine)) {
				throw new BaseException(StateEnum.ERROR_BPMN_DEFINITION_KEY_DOES_NOT_EXIST.getCode(), String.format(StateEnum.ERROR_BPMN_DEFINITION_KEY_DOES_NOT_EXIST.getText(), defKey), new Object[] { defKey });
			}
			defId = bpmDefine.getDefId();
		}
		// Neither identifier was supplied, so there is nothing to start.
		if(com.lc.ibps.base.core.util.BeanUtils.isEmpty(bpmDefine)){
			throw new BaseException(StateEnum.ERROR_BPMN_PARAMS_ERRORS.getCode(), StateEnum.ERROR_BPMN_PARAMS_ERRORS.getText(), new Object[0]);
		}
		// A definition whose status is "suspend" cannot be started or drafted; the error message
		// names the definition.
		if (com.lc.ibps.base.core.util.BeanUtils.isNotEmpty(bpmDefine) && "suspend".equals(bpmDefine.getStatus())) {
			throw new BaseException(StateEnum.ERROR_BPMN_INSTANCE_HAS_BEEN_SUSPENDED.getCode(),
					String.format(StateEnum.ERROR_BPMN_INSTANCE_HAS_BEEN_SUSPENDED.getText(), bpmDefine.getName()),
					new Object[] { bpmDefine.getName() });
		}
		// proInstId is set only when continuing a previously saved draft.
		String instId = RequestUtil.getString(request, "proInstId");

		// Missing version defaults to 0, missing jumpType to "common" and missing destination to
		// an empty string.
		int version=RequestUtil.getInt(request,"version",0);

		String jumpType=RequestUtil.getString(request,"jumpType", "common");
		String destination = RequestUtil.getString(request, "destination","");

		String nodeUsers= RequestUtil.getString(request,"nodeUsers");

		// nodeUsers is the raw JSON of caller-chosen assignees per node; the parsed map is added
		// to the command's transit variables by createCmd only when it is non-empty.
		Map<String, List<BpmIdentity>> specUserMap= BpmIdentityUtil.getBpmIdentity(nodeUsers);
		
		
		IbpsProcInstCmd cmd = new IbpsProcInstCmd();
		cmd.setProcDefId(defId);
		cmd.setFlowKey(defKey);
		cmd.setDestination(destination);
		cmd.setJumpType(jumpType);
		cmd.setNodeUsers(nodeUsers);
		BpmInstPo bpmInst = null;
		String operateType = "add";
		
		// An existing non-draft instance with this id is rejected; a draft is reused, and an id
		// with no record is still set on the command as the new instance id.
		if (StringUtil.isNotBlank(instId)) {
			bpmInst = bpmInstRepository.get(instId);
			if (com.lc.ibps.base.core.util.BeanUtils.isNotEmpty(bpmInst)
					&& !ProcInstStatus.STATUS_DRAFT.getKey().equals(bpmInst.getStatus())) {
				throw new BaseException(StateEnum.ERROR_BPMN_INST_ID_HAS_BEEN_EXISTED.getCode(),
						String.format(StateEnum.ERROR_BPMN_INST_ID_HAS_BEEN_EXISTED.getText(), instId),
						new Object[] { instId });
			}
			cmd.setInstId(instId);
		}
		
		// 前台流程启动的时候传入的流程自定义表单URL
		String formUrl = RequestUtil.getString(request, "formUrl");
		cmd.setFormUrl(formUrl);
		
		// 移动端表单
		String formUrlMobile = RequestUtil.getString(request, "formUrlMobile");
		cmd.setFormUrlMobile(formUrlMobile);
		
		// 运行时前台流程启动的时候传入的流程自定义表单URL
		String formUrlInst = RequestUtil.getString(request, "formUrlInst");
		cmd.setFormUrlInst(formUrlInst);
		
		// 移动端表单运行时
		String formUrlInstMobile = RequestUtil.getString(request, "formUrlInstMobile");
		cmd.setFormUrlInstMobile(formUrlInstMobile);
		
		// 获取前台页面传入的业务数据信息
		String busData = RequestUtil.getString(request, "data");
		String busDataId = RequestUtil.getString(request, "dataId");
		String saveBusinessDataMode = RequestUtil.getString(request, "saveBusinessDataMode");
		
		// Attaches business data, data mode, assignee map and caller context; the business key is
		// chosen afterwards and does not depend on this call.
		createCmd(defId, version, specUserMap, cmd, busDataId, busData);
		
		// Resuming a draft keeps its business key and makes "update" the fallback save mode
		// instead of "add".
		if(BeanUtils.isNotEmpty(bpmInst) && ProcInstStatus.STATUS_DRAFT.getKey().equals(bpmInst.getStatus())) {
			cmd.setBusinessKey(bpmInst.getBizKey());
			operateType = "update";
		} else if(JacksonUtil.isNotEmpty(busData) && StringUtil.isBlank(busDataId)){
			IBpmProcDefine< BpmProcExtendDefine> bpmProcessDef = bpmDefineReader.getBpmProcDefine(defId);
			ProcBoDefine boDefine = bpmProcessDef.getBpmProcExtendDefine().getBoDefine();
			if(BeanUtils.isNotEmpty(boDefine) && !"none".equals(boDefine.getSaveType())){
				String boKey = boDefine.getKey();
				
				IBoDefService boDefService = AppUtil.getBean(IBoDefService.class);
				APIResult<BoDefPo> boResult = boDefService.getByCode(boKey);
				if (boResult.isSuccess()) {
					BoDefPo boDef = boResult.getData();
					// Example: with primary-key code "id", busData {"id":"42"} gives business key
					// "42" and forces save mode "upd"; busData {"name":"x"} gives a fresh
					// generated key.
					String pk = boDef.getPkAttr().getCode();
					String pkValue = JacksonUtil.getString(busData, pk);
					if (StringUtil.isNotBlank(pkValue)) {
						cmd.setBusinessKey(pkValue);// 如果主键不为空，则默认为更新数据库操作
						saveBusinessDataMode = "upd";
					} else {
						cmd.setBusinessKey(UniqueIdUtil.getId());
					}
				} else {
					cmd.setBusinessKey(UniqueIdUtil.getId());
				}
			} else {
				cmd.setBusinessKey(UniqueIdUtil.getId());
			}
		} else {
			// No business data in the request: a blank data id starts on a fresh key, while a
			// given data id becomes the business key.
			if(StringUtil.isBlank(busDataId)){
				cmd.setBusinessKey(UniqueIdUtil.getId());// 如果业务主键为空，则默认启动一个新的流程
			} else {
				// Unless bpm.instance.business-key.repeat is true (default false), one business
				// key may back only one instance of the same definition key; isStarted applies the
				// same rule.
				Boolean dataMultipleUse = AppUtil.getProperty("bpm.instance.business-key.repeat", Boolean.class, false);
				if (!dataMultipleUse) {
					// 仅用于判断数据是否能启动流程
					IBpmProcInst bpmInstPo = this.bpmInstRepository.getByDefKeyBizKey(defKey, busDataId);
					if (com.lc.ibps.base.core.util.BeanUtils.isNotEmpty(bpmInstPo)) {
						throw new BaseException(StateEnum.ERROR_BPMN_DEFINITION_EXISTING_INSTANCE.getCode(),
								String.format(StateEnum.ERROR_BPMN_DEFINITION_EXISTING_INSTANCE.getText(), busDataId),
								new Object[] { busDataId });
					}
				}
				cmd.setBusinessKey(busDataId);
			}
		}

		String vars = RequestUtil.getString(request, "vars");
		// Request variables are mapped onto the definition's declared variables; see
		// getProcStartVars.
		cmd.setVariables(getProcStartVars(defId, vars));

		// 系统别名
		String sysAlias = RequestUtil.getString(request, "sysAlias");
		// The definition is assumed to be a BpmDefinePo here, since its extension record provides
		// the fallback system alias.
		BpmDefinePo po = (BpmDefinePo)bpmDefine;
		if(StringUtil.isBlank(sysAlias) && BeanUtils.isNotEmpty(po.getBpmDefineExtPo())) { // 未传入时使用流程定义的系统别名
			sysAlias = po.getBpmDefineExtPo().getSysAlias();
		}
		cmd.setSysAlias(sysAlias);
		
	    // 处理流程发起时上传的附件
		String attachments = RequestUtil.getString(request, "attachments");
		cmd.setAttachments(attachments);
		
		String summary = RequestUtil.getString(request, "summary");
		cmd.setSummary(summary);

		// 业务表单
		String bizForm=RequestUtil.getString(request, "bizForm");
		cmd.setBizForm(bizForm);
		
		String isSaveBusinessDataStr = RequestUtil.getString(request, "isSaveBusinessData");

		// Absent isSaveBusinessData stays null, "true" becomes true and any other text becomes
		// false via Boolean.valueOf. For the save mode set next, a blank saveBusinessDataMode
		// falls back to operateType: "update" for a resumed draft, "add" otherwise, unless a
		// primary key in busData already forced "upd".
		Boolean isSaveBusinessData =  com.lc.ibps.base.core.util.BeanUtils.isEmpty(isSaveBusinessDataStr)? null : Boolean.valueOf(isSaveBusinessDataStr);
		
		// 是否执行流程引擎保存业务数据操作，如果设置成false，则不执行流程引擎保存业务数据操作，由业务端处理数据库操作
		BpmCmdVariableUtil.setIsSaveBusinessData(cmd, isSaveBusinessData);
		
		// 如何保存业务数据的方式，add：添加数据，upd：根据主键更新数据，default：根据节点配置的动作［add/upd]来决定
		BpmCmdVariableUtil.setSaveBusinessDataMode(cmd, StringUtil.isBlank(saveBusinessDataMode)? operateType : saveBusinessDataMode);
		
		// 不由流程引擎保存业务数据时，必须传入业务数据ID
		if (!(Boolean) ConvertUtil.convertValueIfNecessary(cmd.getVariable("isSaveBusinessData_"), Boolean.class)) {
			// Reached only when the isSaveBusinessData_ command variable converts to false,
			// meaning the caller stores the data itself, so the data id is the only link between
			// instance and record.
			if (com.lc.ibps.base.core.util.BeanUtils.isEmpty(busDataId)) {
				throw new BaseException(StateEnum.ERROR_BPMN_DATA_ID.getCode(), StateEnum.ERROR_BPMN_DATA_ID.getText(), new Object[0]);// 业务数据id不存在
			}
		}
		return cmd;
	}

	/**
	 * Fills the command with business data and data mode, the optional per-node assignee map and
	 * the caller's identity, organisation, tenant, IP and version; shared by all getStartCmd
	 * overloads.
	 */
	private void createCmd(String defId, int version, Map<String, List<BpmIdentity>> specUserMap,
			IbpsProcInstCmd cmd, String busDataId, String busData) {
		// Inline busData wins over busDataId; a data id alone makes the data be fetched according
		// to the global form type.
		if (StringUtil.isNotBlank(busData)) {
			setBusData(defId, cmd, busData);
		} else if(StringUtil.isNotBlank(busDataId)){
			// The global form is read directly from the definition extension; form_type_ records
			// its category for later engine steps.
			IBpmProcDefine< BpmProcExtendDefine> bpmProcessDef = bpmDefineReader.getBpmProcDefine(defId);
			BpmProcExtendDefine bpmProcExtendDefine = bpmProcessDef.getBpmProcExtendDefine();
			String dataSaveMode = "table";// 暂先默认为表单，由流程来保存表单请求数据时
			IExtForm form = bpmProcExtendDefine.getGlobalForm();
			FormCategory formCategory = form.getType();
			cmd.addVariable("form_type_", formCategory);
			// An inner form is backed by a BO, so the stored record is fetched with the BO's save
			// type, key and version and its data becomes the command's business data.
			if (FormCategory.INNER.equals(formCategory)) {
				ProcBoDefine boDef = bpmProcExtendDefine.getBoDefine();
				dataSaveMode = boDef.getSaveType();
				APIResult<DataObjectModel> boResult = boInstanceService.getDataObject(dataSaveMode, busDataId, boDef.getKey(), boDef.getVersion());
				DataObjectModel dataObject = null;
				if (boResult.isSuccess()) {
					dataObject = boResult.getData();
				}else{
					// A failed BO lookup aborts the start with the remote state and cause
					// unchanged.
					throw new NotRequiredI18nException(boResult.getState(), boResult.getCause());
				}
				cmd.setDataMode(dataSaveMode);
				cmd.setBusData(dataObject.getData());
			} else if (FormCategory.URL_LOAD.equals(formCategory)) {
				// URL-loaded forms use "pair" data mode, frame forms use "pk", and a form category
				// of NONE also uses "pk"; no business data is loaded for these.
				cmd.setDataMode("pair");
			} else if (FormCategory.FRAME.equals(formCategory)) {
				cmd.setDataMode("pk");
			} else if (FormCategory.NONE.equals(formCategory)) {
				cmd.addVariable("form_type_", FormCategory.NONE);
				cmd.setDataMode("pk");
			}
		}
		// The assignee map is added only when at least one node has users, so an empty nodeUsers
		// array adds nothing.
		if(com.lc.ibps.base.core.util.BeanUtils.isNotEmpty(specUserMap) && specUserMap.size() > 0) {
			cmd.addTransitVars("bpm_node_users_", specUserMap);
		}
		// Caller context is taken from the current request and session, so this must run on the
		// request thread before any asynchronous hand-off.
		User curUser = ContextUtil.getCurrentUser();
		
		cmd.setOptIp(RequestUtil.getIpAddr(getRequest()));
		cmd.setTenantId(TenantContext.getCurrentTenantId());
		cmd.setCurUser(curUser.getUserId());
		cmd.setCurAccount(curUser.getAccount());
		cmd.setCurUserName(curUser.getFullname());
        cmd.setCurOrgId(ContextUtil.getCurrentOrgId());
        cmd.setCurOrgName(ContextUtil.getCurrentOrgName());
		cmd.setVersion(version);
	}

	/**
	 * 获取业务数据和业务数据保存方式，并设置到BusinessCmd里
	 * 
	 * @param defId
	 *            流程定义ID
	 * @param cmd
	 *            流程对象
	 * @param busData
	 *            业务数据
	 */
	private void setBusData(String defId, IbpsProcInstCmd cmd, String busData) {
		// The mode is resolved before storing the data because resolving it may also push form
		// options onto the same command.
		String dataSaveMode = getDatasaveType(defId, cmd);
		cmd.setDataMode(dataSaveMode);

		cmd.setBusData(busData);

	}

	
	/**
	 * Maps the definition's global form to a data-save mode: the BO save type for inner forms,
	 * "pair" for URL-loaded forms, "pk" for frame forms and "table" for anything else.
	 */
	private String getDatasaveType(String defId, IbpsProcInstCmd cmd) {
		IBpmProcDefine<BpmProcExtendDefine> bpmProcessDef = bpmDefineReader.getBpmProcDefine(defId);
		BpmProcExtendDefine bpmProcExtendDefine =  bpmProcessDef.getBpmProcExtendDefine();
		String dataSaveMode = "table";// 暂先默认为表单，由流程来保存表单请求数据时
		IExtForm form = bpmProcExtendDefine.getGlobalForm();
		// Without a global form or with a blank form value there is nothing to inspect, so the
		// "table" default is returned and no form options are set.
		if (BeanUtils.isEmpty(form) || StringUtil.isBlank(form.getFormValue())) {
			return dataSaveMode;
		}
		FormCategory formCategory = form.getType();
		if (FormCategory.INNER.equals(formCategory)) {
			ProcBoDefine boDef = bpmProcExtendDefine.getBoDefine();
			dataSaveMode = boDef.getSaveType();
			// Only inner forms have their form options copied onto the command.
			bpmFormService.setFormOptions(cmd, defId);
		} else if (FormCategory.URL_LOAD.equals(formCategory)) {
			dataSaveMode = "pair";
		} else if (FormCategory.FRAME.equals(formCategory)) {
			dataSaveMode = "pk";
		}
		return dataSaveMode;
	}

	/**
	 * 删除流程实例记录
	 * 
	 * @param ids	id数组
	 * @return
	 * 	APIResult 提示信息：成功或者失败
	 */
	@ApiOperation(value = "批量删除", notes = "批量删除【流程实例】记录", extensions = { @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")) })
    @Signature
	public APIResult<Void> remove(
			@ApiParam(name = "ids", value = "实例ID数组", required = true) @RequestParam(name = "ids", required = true) String[] ids) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			QueryFilter queryFilter=getQueryFilter();
			User curUser=ContextUtil.getCurrentUser();
			// The repository reports, for these ids and the current user, a message explaining
			// which instances may not be deleted and the ids that may be.
			Map<String, Object> cannotDeleteMap = bpmInstRepository.cannotDelete2(queryFilter, curUser.getUserId(), ids);

			String message = (String)cannotDeleteMap.get("message");
			// Super users delete all requested ids regardless of the message; other users delete
			// only when the message is blank.
			if (curUser.isSuper() || StringUtil.isBlank(message)) {
				bpmInst.removeByIds(ids);
				result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.remove.success"));
			} else {
				// Nothing is deleted in this branch: the response is a warning whose variable
				// canDeleteIds lets the client retry with the permitted subset. For ids [a, b]
				// with a non-blank message, neither a nor b is removed.
				result.setState(StateEnum.WARN.getCode());
				result.addVariable("canDeleteIds",cannotDeleteMap.get("canDeleteIds"));
				result.setCause(message);
			}
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	
	@ApiOperation(value = "流程启动页面", notes = "流程启动页面")
	public APIResult<Map<String,Object>> toStart(@ApiParam(name = "defId", value = "defId", required = false) @RequestParam(name = "defId", required = false) String defId,
			@ApiParam(name = "defKey", value = "defKey", required = true) @RequestParam(name = "defKey", required = true) String defKey,
			@ApiParam(name = "proInstId", value = "proInstId", required = false) @RequestParam(name = "proInstId", required = false) String proInstId) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			// defKey is consulted only when defId is blank, so a supplied defId overrides the
			// required defKey parameter.
			if (StringUtil.isBlank(defId)) {
				if (StringUtil.isNotBlank(defKey)) {
					IBpmDefine bpmDefine = this.bpmDefineService.getBpmDefinitionByDefKey(defKey);
					if (!BeanUtils.isNotEmpty(bpmDefine)) {
						throw new BaseException(StateEnum.ERROR_BPMN_NOT_EXISTED_KEY.getCode(), String.format(StateEnum.ERROR_BPMN_NOT_EXISTED_KEY.getText(), defKey), new Object[] { defKey });
					}
					defId = bpmDefine.getDefId();
				}
			}

			IBpmProcDefine<IBpmProcExtendDefine> procDef = this.bpmDefineReader.getBpmProcDefine(defId);
			BpmDefineAttributes attributes = procDef.getBpmProcExtendDefine().getExtendAttributes();
			Map<String, Object> data = new HashMap<String,Object>();


			// firstNodeUserAssign defaults to true when the definition has no extended attributes.
			boolean firstNodeUserAssign = true;

			if (BeanUtils.isNotEmpty(attributes))
				firstNodeUserAssign = attributes.isFirstNodeUserAssign();
		
			List<IBpmNodeDefine> nodeDefs=bpmDefineReader.findStartNode(defId);

			data.put("firstNodeUserAssign", Boolean.valueOf(firstNodeUserAssign));
			// The first start node's id is returned, or an empty string when the definition has
			// none.
			data.put("nodeId",BeanUtils.isNotEmpty(nodeDefs)? (nodeDefs.get(0)).getNodeId() : "");
			data.put("defId",defId);
			
			result.setData(data);

		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	
	@ApiOperation(value = "启动流程实例", notes = "启动流程实例", extensions = { @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")) })
    @Signature
	public APIResult<Void> start(
			@ApiParam(name = "request", value = "传入请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Void> result = new APIResult<>();
		try {
			IbpsProcInstCmd cmd = getStartCmd(request);
			// Starts synchronously; the platform instance id, the engine instance id and the
			// business key are all returned.
			IBpmProcInst inst=bpmProcInstService.startProcInst(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.start"));
			result.addVariable("proInstId", inst.getId());
			result.addVariable("bpmInstId", inst.getBpmnInstId());
			result.addVariable("bizKey", inst.getBizKey());
		} catch(ActivitiException ex){
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), ex);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

    @ApiOperation(value = "异步启动流程实例", notes = "异步启动流程实例", hidden = true, extensions = { @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")) })
    @Signature
    public APIResult<Void> startAsync(
            @ApiParam(name = "request", value = "传入请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
        APIResult<Void> result = new APIResult<>();
        try {
            IbpsProcInstCmd cmd = getStartCmd(request);
            
            cmd.setServletRequestAttributes((ServletRequestAttributes)RequestContextHolder.getRequestAttributes());
            cmd.setMDC(LogUtil.getMDC());
            bpmProcInstService.startProcInstAsync(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.startAsync"));

        } catch(ActivitiException ex){
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), ex);

        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }
	
	
	
	
	
	@ApiOperation(value = "启动流程实例-FM", notes = "启动流程实例-FM", extensions = { @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")) })
    @Signature
	public APIResult<Void> fmStart(
			@ApiParam(name = "bpmnDefId", value = "流程定义ID", required = true)  @RequestParam(name = "bpmnDefId", required = true) String bpmnDefId,
			@ApiParam(name = "fstNodeUsers", value = "发起人json对象", required = true)  @RequestParam(name = "fstNodeUsers", required = true) String fstNodeUsers, 
			@ApiParam(name = "noFlowChart", value = "不返回流程审批路径", required = false) @RequestParam(name = "noFlowChart", required = false, defaultValue = "false") Boolean noFlowChart,
			@ApiParam(name = "formUrl", value = "PC待办列表详情页，完整的http地址", required = false) @RequestParam(name = "formUrl", required = false) String formUrl,
			@ApiParam(name = "formUrlMobile", value = "移动端待办列表详情页，完整的http地址",  required = false) @RequestParam(name = "formUrlMobile", required = false) String formUrlMobile,
			@ApiParam(name = "formUrlInst", value = "PC已办/抄送列表详情页，完整的http地址", required = false) @RequestParam(name = "formUrlInst", required = false) String formUrlInst,
			@ApiParam(name = "formUrlInstMobile", value = "移动端已办/抄送列表详情页，完整的http地址", required = false) @RequestParam(name = "formUrlInstMobile", required = false) String formUrlInstMobile,
			@ApiParam(name = "isSaveBusinessData", value = "是否执行流程引擎保存业务数据操作", required = false) @RequestParam(name = "isSaveBusinessData", required = false, defaultValue = "true") Boolean isSaveBusinessData,
			@ApiParam(name = "dataId", value = "业务数据ID", required = true) @RequestParam(name = "dataId", required = true) String dataId,
			@ApiParam(name = "data", value = "业务数据，JSON字符串格式", required = true) @RequestParam(name = "data", required = true) String data) {
		APIResult<Void> result = new APIResult<>();
		try {
			// The separate parameters are packed into an APIRequest so the same getStartCmd
			// validation and key selection apply.
			APIRequest request = createRequest(bpmnDefId,fstNodeUsers,formUrl,formUrlMobile,formUrlInst,formUrlInstMobile,isSaveBusinessData,data,dataId);

			IbpsProcInstCmd cmd = getStartCmd(request);

			IBpmProcInst inst = bpmProcInstService.startProcInst(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.start"));
			result.addVariable("proInstId", inst.getId());
			result.addVariable("bpmInstId", inst.getBpmnInstId());

			result.addVariable("bizKey", inst.getBizKey());
			// A null noFlowChart is treated as false, so the execution path is returned unless the
			// caller explicitly declines it.
			noFlowChart = Optional.ofNullable(noFlowChart).orElse(Boolean.FALSE) ;
			if (!noFlowChart.booleanValue()) {
				// 获取流程执行路径
				FlowPathSimulationVo flowPathSimulationVo = new FlowPathSimulationVo();
				flowPathSimulationVo.setInstId(inst.getId());
				// The path is simulated for the instance just started, using only its id.
				List<FlowPathSimulationResultVo> flowpathNode = bpmInst.flowPaths(flowPathSimulationVo);
				result.addVariable("flowpathNode", flowpathNode);
			}
			BpmInstHisPo bpmInstHisPo = bpmInstHisRepository.get(inst.getId());
			if(com.lc.ibps.base.core.util.BeanUtils.isNotEmpty(bpmInstHisPo)){
			}
		} catch(ActivitiException ex){
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), ex);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
	

    @ApiOperation(value = "异步启动流程实例-FM", notes = "异步启动流程实例-FM", hidden = true, extensions = { @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")) })
    @Signature
    public APIResult<Void> fmStartAsync(
            @ApiParam(name = "bpmnDefId", value = "流程定义ID", required = true)  @RequestParam(name = "bpmnDefId", required = true) String bpmnDefId,
            @ApiParam(name = "fstNodeUsers", value = "发起人json对象", required = true)  @RequestParam(name = "fstNodeUsers", required = true) String fstNodeUsers,
            @ApiParam(name = "noFlowChart", value = "不返回流程审批路径", required = false) @RequestParam(name = "noFlowChart", required = false, defaultValue = "false") Boolean noFlowChart,
            @ApiParam(name = "formUrl", value = "PC待办列表详情页，完整的http地址", required = false) @RequestParam(name = "formUrl", required = false) String formUrl,
            @ApiParam(name = "formUrlMobile", value = "移动端待办列表详情页，完整的http地址",  required = false) @RequestParam(name = "formUrlMobile", required = false) String formUrlMobile,
            @ApiParam(name = "formUrlInst", value = "PC已办/抄送列表详情页，完整的http地址", required = false) @RequestParam(name = "formUrlInst", required = false) String formUrlInst,
            @ApiParam(name = "formUrlInstMobile", value = "移动端已办/抄送列表详情页，完整的http地址", required = false) @RequestParam(name = "formUrlInstMobile", required = false) String formUrlInstMobile,
            @ApiParam(name = "isSaveBusinessData", value = "是否执行流程引擎保存业务数据操作", required = false) @RequestParam(name = "isSaveBusinessData", required = false, defaultValue = "false") Boolean isSaveBusinessData,
            @ApiParam(name = "dataId", value = "业务数据ID", required = true) @RequestParam(name = "dataId", required = true) String dataId,
            @ApiParam(name = "data", value = "业务数据，JSON字符串格式", required = true) @RequestParam(name = "data", required = true) String data) {
        APIResult<Void> result = new APIResult<>();
        try {
            // Unlike fmStart, whose isSaveBusinessData parameter defaults to "true", this variant
            // defaults it to "false".
            APIRequest request = createRequest(bpmnDefId,fstNodeUsers,formUrl,formUrlMobile,formUrlInst,formUrlInstMobile,isSaveBusinessData,data,dataId);

            IbpsProcInstCmd cmd = getStartCmd(request);
            
            cmd.setServletRequestAttributes((ServletRequestAttributes)RequestContextHolder.getRequestAttributes());
            cmd.setMDC(LogUtil.getMDC());
            bpmProcInstService.startProcInstAsync(cmd);
            
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.startAsync"));


        } catch(ActivitiException ex){
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), ex);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

	
	/**
	 * Builds a request carrying defId, so getStartCmd resolves the definition by id; fstNodeUsers
	 * becomes nodeUsers, a null isSaveBusinessData is sent as "false", and no proInstId is set, so
	 * no draft is resumed.
	 */
	private APIRequest createRequest(String bpmnDefId, String fstNodeUsers, String formUrl, String formUrlMobile, String formUrlInst, String formUrlInstMobile, Boolean isSaveBusinessData, String data, String dataId) {
		APIRequest request = new APIRequest();
		request.addParameters("defId", bpmnDefId);
		request.addParameters("nodeUsers", fstNodeUsers);
		request.addParameters("formUrl", formUrl);
		request.addParameters("formUrlMobile", formUrlMobile);
		request.addParameters("formUrlInst", formUrlInst);
		request.addParameters("formUrlInstMobile", formUrlInstMobile);
		request.addParameters("isSaveBusinessData", Optional.ofNullable(isSaveBusinessData).orElse(Boolean.FALSE).toString());
		request.addParameters("data", data);
		request.addParameters("dataId", dataId);
		
		return request;
	}	

	/**
	 * 获取流程参数对象 map
	 * 
	 * @param defId
	 * @return Map<String,object>
	 */
	private Map<String, Object> getProcStartVars(String defId) {
		// Builds start variables from the definition's declared defaults; each default's text is
		// converted with the variable's data type by BpmVariableDefine.getValue. With no declared
		// variables the map is empty.
		Map<String,Object> params = new HashMap<String,Object>();
		List<IBpmVariableDefine> list = bpmDefineService.getVariableDefs(defId);
		if (com.lc.ibps.base.core.util.BeanUtils.isEmpty(list)) {
			return params;
		}
		for(IBpmVariableDefine varDef:list){
			params.put(varDef.getKey(),BpmVariableDefine.getValue(varDef.getDataType(), varDef.getDefaultVal().toString()));
		}
		return params;
	}

	/**
	 * When the definition declares no variables, an empty map is returned and the request's vars
	 * are ignored; otherwise the parsed vars are matched against the declared list by
	 * BpmCmdVariableUtil.
	 */
	private Map<String, Object> getProcStartVars(String defId,String vars) {
		Map<String,Object> params = new HashMap<String,Object>();
		List<IBpmVariableDefine> list = bpmDefineService.getVariableDefs(defId);
		if (com.lc.ibps.base.core.util.BeanUtils.isEmpty(list)) {
			return params;
		}

		return BpmCmdVariableUtil.setGlobalVariable(JacksonUtil.toMap(vars), list, params);
	}
	
	

	@Override
	@ApiOperation(value = "发起流程时获取表单和bo", notes = "发起流程时获取表单和bo")
	public APIResult<Map<String, Object>> getFormData(@ApiParam(name = "defId", value = "defId", required = true) @RequestParam(name = "defId", required = true) String defId,
	                                                @ApiParam(name = "proInstId", value = "proInstId", required = false) @RequestParam(name = "proInstId", required = false) String proInstId,
	                                                @ApiParam(name = "copy", value = "是否复制新增", required = false) @RequestParam(name = "copy", required = false, defaultValue = "false") boolean copy) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		if (logger.isDebugEnabled()) {
			logger.debug("defId:{}====proInstId:{}", defId, proInstId);
		}
		DataObjectModel dataObject = null;
		IFormModel formModel = null;
		String permissions = "";

		// stepId keys this call's stopwatch; each stopAndStartNewLocal closes the previous phase
		// and opens the named one, and the finally block prints the timings even on error or early
		// return.
		String step = "inst.getFormData";
		String stepId = UniqueIdUtil.getId();
		StopWatchUtil.initAndStartLocal(stepId, Level.DEBUG, step,"bpmDefineReader.getStartEvent");
		// isStart is true only when no proInstId is given, meaning the form is for a new start
		// rather than a saved draft.
		boolean isStart = !StringUtil.isNotBlank(proInstId);
		try {
			// 获取流程定义开始节点
			IBpmNodeDefine startNode = this.bpmDefineReader.getStartEvent(defId);
			StopWatchUtil.stopAndStartNewLocal(stepId, step,"BpmButtonUtil.getButtons");
			// 获取按钮
			List<Button> buttons = BpmButtonUtil.getButtons(startNode);
			// A proInstId means a saved draft is being reopened, so the start buttons are adjusted
			// for draft state.
			if (StringUtil.isNotBlank(proInstId)) {
				// 处理草稿的状态按钮
				BpmButtonUtil.handDarfButton(buttons);
			}

			// 获取表单模型
			StopWatchUtil.stopAndStartNewLocal(stepId, step,"bpmFormService.getByDefId");
			formModel = bpmFormService.getByDefId(defId, proInstId);
			List<IBpmNodeDefine> firstNode ;
			IBpmNodeDefine firstNodeDef=null;
			// 获取表单数据
			if (com.lc.ibps.base.core.util.BeanUtils.isNotEmpty(formModel) && FormCategory.INNER.equals(formModel.getType())) {
				// 获取Bo数据对象
				StopWatchUtil.stopAndStartNewLocal(stepId, step,"bpmDefineReader.findStartNode");
				// Only inner forms need the start node, BO data and field permissions; other form
				// types skip this block.
				firstNode = this.bpmDefineReader.findStartNode(defId);
				firstNodeDef = BeanUtils.isNotEmpty(firstNode)? firstNode.get(0) : null;
				StopWatchUtil.stopAndStartNewLocal(stepId, step,"getDataObject");
				dataObject = getDataObject(proInstId, defId);
				Map<String, String> rightsMap = new HashMap<String, String>();
				// Form permissions are looked up for the flow key and start node id; both entries
				// are null when the definition has no start node.
				rightsMap.put("flowKey", com.lc.ibps.base.core.util.BeanUtils.isNotEmpty(firstNodeDef)? firstNodeDef.getBpmProcDefine().getProcDefineKey() : null);
				rightsMap.put("nodeId", com.lc.ibps.base.core.util.BeanUtils.isNotEmpty(firstNodeDef)? firstNodeDef.getNodeId() : null);
				StopWatchUtil.stopAndStartNewLocal(stepId, step,"formRightsMgrService.getPermission2");
				APIResult<String> permissionsResult = this.formRightsMgrService.getPermission2(
						new FormPermissionVo(formModel.getFormSource(), ContextUtil.getCurrentUserId(), formModel.getKey(), rightsMap));

				// A failed permission lookup returns at once with the remote state and cause and
				// without any data map.
				if (!permissionsResult.isSuccess()) {
					result.setState(permissionsResult.getState());
					result.setCause(permissionsResult.getCause());
					return result;
				}
				permissions = permissionsResult.getData();
			}else if (com.lc.ibps.base.core.util.BeanUtils.isNotEmpty(formModel) && FormCategory.NONE.equals(formModel.getType())){
				// For a form category of NONE the client receives only the type value and
				// formModel is nulled, so no form is rendered.
				map.put("formModelType", formModel.getType().value());
				formModel = null;
			}
			// With copy true, primary and foreign key values are stripped so the loaded data is
			// saved as a new record.
			dealCopyFormData(dataObject, copy);
			map.put("isStart", isStart);
			map.put("buttons", buttons);
			map.put("formModel", formModel);
			// boData is the BO data string, or null for non-inner forms or when no data object
			// exists.
			map.put("boData", com.lc.ibps.base.core.util.BeanUtils.isNotEmpty(dataObject) ? dataObject.getData() : null);
			map.put("permissions", permissions);

			StopWatchUtil.stopAndStartNewLocal(stepId, step,"bpmDefineReader.getBpmProcDefine");

			IBpmProcDefine<IBpmProcExtendDefine> procDef = this.bpmDefineReader.getBpmProcDefine(defId);

			BpmDefineAttributes extAttributes = procDef.getBpmProcExtendDefine().getExtendAttributes();

			// Here firstNodeUserAssign defaults to false when extended attributes are missing.
			boolean firstNodeUserAssign = false;
			if (com.lc.ibps.base.core.util.BeanUtils.isNotEmpty(extAttributes)) {
				firstNodeUserAssign = extAttributes.isFirstNodeUserAssign();
			}


			StopWatchUtil.stopAndStartNewLocal(stepId, step,"bpmDefineReader.findStartNode(defId)");
			List<IBpmNodeDefine> nodeDefs = this.bpmDefineReader.findStartNode(defId);
			Map<String, Object> attributes = Maps.newHashMap();
			attributes.put("firstNodeUserAssign", firstNodeUserAssign);
			attributes.put("nodeId", com.lc.ibps.base.core.util.BeanUtils.isNotEmpty(nodeDefs) ? nodeDefs.get(0).getNodeId() : "");
			map.put("attributes", attributes);

		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}finally {
			StopWatchUtil.stopAndPrintLocal(stepId, step);
		}
		// The map is set even after an exception, so a failed call can return a partially filled
		// map along with the error state.
		result.setData(map);
		return result;
	}

	/**
	 * A saved draft provides data through its instance record; a new start gets the definition's
	 * initial BO data.
	 */
	private DataObjectModel getDataObject(String proInstId, String defId){
		DataObjectModel dataObject = null;
			if (StringUtil.isNotBlank(proInstId)) {
				dataObject = this.bpmBoService
						.getDataObjectModelByInst((IBpmProcInst) this.bpmInstRepository.get(proInstId));
			} else {
				dataObject = this.bpmBoService.getDataObjectModelByDefId(defId);
			}
		return dataObject;
	}

	//当copy为true时，处理复制新增数据，去掉主键和外键数据
	private void dealCopyFormData(DataObjectModel dataObject, boolean copy) {
		// Example: with BO definition
		// {"pk":"id","subBoDefs":[{"code":"items","pk":"id","fk":"parentId"}]} and data
		// {"id":"1","name":"a","items":[{"id":"2","parentId":"1","qty":3}]}, the stored data
		// becomes {"name":"a","items":[{"qty":3}]}.
		try {
			if(!copy) return;
			if(dataObject == null) return;

			Map<String, Object> data = null;
			if (com.lc.ibps.base.core.util.BeanUtils.isNotEmpty(dataObject)) {
				data = JacksonUtil.toMap(dataObject.getData());
			}
			Map<String, Object> boDefObject = null;
	
			// The BO definition is fetched as JSON through the service bean looked up at call
			// time, then parsed to a map holding pk, fk and subBoDefs.
			IBoDefService boDefService = AppUtil.getBean(IBoDefService.class);
			APIResult<String> boDefPoResult = boDefService.manage(dataObject.getDefId());
			
			if (!boDefPoResult.isSuccess()) {
				throw new NotRequiredI18nException(boDefPoResult.getState(), boDefPoResult.getCause());
			}
			if(StringUtil.isNotBlank(boDefPoResult.getData())){
				boDefObject = JacksonUtil.toMap(boDefPoResult.getData());
			}
			// If either the data or the BO definition cannot be parsed into a map, the data object
			// is left unchanged.
			if(data == null || boDefObject == null) return ;
			
			dealRemovePKData(data,boDefObject);
			dataObject.setData(JacksonUtil.toJsonString(data));
		}catch (Exception e) {
			throw new BaseException(StateEnum.ERROR_FORM_DEAL_COPY_FORM_DATA.getCode(),
					String.format(StateEnum.ERROR_FORM_DEAL_COPY_FORM_DATA.getText(), e.getMessage()),
					new Object[] { e.getMessage() });
		}
	}

	//递归去掉pk数据
	private void dealRemovePKData(Map<String, Object> data,Map<String, Object> boDefObject) {
		// Recursive step: removes this level's pk and fk fields, then descends into each sub-BO
		// whose data sits under the sub-definition's code.
		if(data==null || data.isEmpty()) return;
		if(boDefObject==null || boDefObject.isEmpty()) return;
		
		data.remove(MapUtil.getString(boDefObject, "pk", ""));
		data.remove(MapUtil.getString(boDefObject, "fk", ""));
		
		// Sub-data may be a list of rows, each stripped with the sub-definition, or a single
		// nested map; other values under the code are ignored.
		List<Map> subBoDefs = (List<Map>) MapUtil.get(boDefObject, "subBoDefs");
		
		if(subBoDefs != null && subBoDefs.size()>0){
			for (int i = 0; i < subBoDefs.size(); i++) {
				Map subBoDefObj = subBoDefs.get(i);
				String code = MapUtil.getString(subBoDefObj, "code", "");
				Object subDataObject = MapUtil.get(data, code,null,null);
				if(subDataObject instanceof List<?>){
					List<Map<String,Object>> subDatas = (List<Map<String,Object>>) MapUtil.get(data, code,null,null);
					if(JacksonUtil.isEmpty(subDatas)) continue;
					for (int j = 0; j < subDatas.size(); j++) {
						dealRemovePKData(subDatas.get(j),subBoDefObj);
					}
				}else if(subDataObject instanceof Map<?, ?>){
					dealRemovePKData((Map<String, Object>)subDataObject,subBoDefObj);
				}
			}
		}
	}

	@ApiOperation(value = "流程实例", notes = "流程实例")
	public APIResult<Map<String, Object>> instFormInfo(@ApiParam(name = "instId", value = "instId", required = true) @RequestParam(name = "instId", required = true) String instId) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		if (logger.isDebugEnabled()) {
			logger.debug("id:{}====", instId);
		}

		String step = "inst.instFormInfo";
		String stepId = UniqueIdUtil.getId();
		StopWatchUtil.initAndStartLocal(stepId, Level.DEBUG, step,"bpmFormService.instFormInfoByInstId");
		try {

			String userId = ContextUtil.getCurrentUserId();

			// The form service decides the form model, attributes and related data for this
			// instance and user; the provider only adds the instance data step.
			map = this.bpmFormService.instFormInfoByInstId(instId, userId);

			if (com.lc.ibps.base.core.util.BeanUtils.isNotEmpty(map.get("formModel"))) {
				StopWatchUtil.stopAndStartNewLocal(stepId, step,"bpmFormService.getFormInstData");
				// Instance form data is loaded only when a form model exists; the returned value
				// is not kept, so only effects on the passed form data and attributes reach the
				// response.
				this.bpmFormService.getFormInstData(null,instId, userId, ((IFormModel) map.get("formModel")).getFormData(), (Map<String,Object>)map.get("attributes"));
			}
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}finally {
			StopWatchUtil.stopAndPrintLocal(stepId, step);
		}
		result.setData(map);
		
		return result;
	}
	
	@ApiOperation(value = "流程实例-FM", notes = "流程实例-FM")
	public APIResult<Map<String, Object>>  fmInstFormInfo(@ApiParam(name = "instId", value = "instId", required = true) @RequestParam(name = "instId", required = true) String instId,
			@ApiParam(name = "isMobile", value = "是否移动端请求", required = true) @RequestParam(name = "isMobile", required = false, defaultValue = "false") Boolean isMobile) {
			APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
			Map<String, Object> map = new HashMap<String, Object>();
			if (logger.isDebugEnabled()) {
				logger.debug("id:{}====", instId);
			}

			String step = "inst.instFormInfo";
			String stepId = UniqueIdUtil.getId();
			StopWatchUtil.initAndStartLocal(stepId, Level.DEBUG,step,"bpmFormService.instFormInfoByInstId");

			try {

				String userId = ContextUtil.getCurrentUserId();
				// Same flow as instFormInfo, with the mobile flag passed so the service can choose
				// the form for that client; both share the stopwatch label "inst.instFormInfo".
				map = this.bpmFormService.fmInstFormInfoByInstId(instId, userId, isMobile);

				if (com.lc.ibps.base.core.util.BeanUtils.isNotEmpty(map.get("formModel"))) {
					StopWatchUtil.stopAndStartNewLocal(stepId, step,"bpmFormService.getFormInstData");
					this.bpmFormService.getFormInstData(null,instId, userId, ((IFormModel) map.get("formModel")).getFormData(), (Map<String,Object>)map.get("attributes"));
				}
			} catch (Exception e) {
				setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
			}finally {
				StopWatchUtil.stopAndPrintLocal(stepId, step);
			}
			result.setData(map);

			return result;
	}

	@ApiOperation(value = "流程审批历史", notes = "流程审批历史")
	public APIResult<List<IBpmTaskApproval>> flowHistory(
			@ApiParam(name = "flowHistoryVo", value = "flowHistoryVo", required = true) @RequestBody(required = true) FlowHistoryVo flowHistoryVo) {

		APIResult<List<IBpmTaskApproval>> result = new APIResult<List<IBpmTaskApproval>>();
		try {
			String instId = flowHistoryVo.getInstId();
			String taskId = flowHistoryVo.getTaskId();
			String defKey = flowHistoryVo.getDefKey();
			String bizKey = flowHistoryVo.getBizKey();
			// Without an instance id, the task id identifies the instance; an unknown task is an
			// error rather than an empty history.
			if (StringUtil.isBlank(instId) && StringUtil.isNotBlank(taskId)) {
				IBpmTask task = this.bpmTaskService.getByTaskId(taskId);
				if (com.lc.ibps.base.core.util.BeanUtils.isEmpty(task)) {
				    throw new BaseException(StateEnum.ERROR_BPMN_INST_APPROVED.getCode(), StateEnum.ERROR_BPMN_INST_APPROVED.getText(), new Object[0]);// 流程实例不存在,无法查看流程审批历史
				}
				instId = task.getProcInstId();
			} 
			// A business key that matches an instance for defKey overrides any instance id
			// resolved so far; no match leaves it unchanged.
			if(StringUtil.isNotBlank(bizKey)){
				IBpmProcInst po = this.bpmInstRepository.getByDefKeyBizKey(defKey, bizKey);
				if(com.lc.ibps.base.core.util.BeanUtils.isNotEmpty(po)){
					instId = po.getId();
				}
			}
			// With no instance resolved, ignoreInstIdNull turns the error into a warning result
			// without data.
			if(StringUtil.isBlank(instId)){
				if(flowHistoryVo.isIgnoreInstIdNull()){
					setExceptionResult(result, StateEnum.WARN.getCode(), I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.flowHistory"),null);
					return result;
				}else {
					throw new BaseException(StateEnum.ERROR_BPMN_INST_ID.getCode(), StateEnum.ERROR_BPMN_INST_ID.getText(), new Object[0]);// 流程实例Id为空!!
				}
			}
			// History is read for the current user and then enriched with auditor information.
			List<IBpmTaskApproval> taskApproves = this.bpmApprovalService.findApprovalHisIgnoreFirstSkip(instId, ContextUtil.getCurrentUserId());
			List<IBpmTaskApproval> bpmTaskOpinions = this.bpmApprovalService.setAuditorInfo(taskApproves,true);
			result.setData(bpmTaskOpinions);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
	
	@ApiOperation(value = "流程审批历史-FM", notes = "流程审批历史-FM")
	public APIResult<List<IBpmTaskApproval>> fmFlowHistory(
			@ApiParam(name = "instId", value = "instId", required = true) @RequestParam(name = "instId", required = true) String instId) {

		APIResult<List<IBpmTaskApproval>> result = new APIResult<List<IBpmTaskApproval>>();
		try {
			// Uses only the given instance id, with no task or business-key resolution.
			List<IBpmTaskApproval> taskApproves = this.bpmApprovalService.findApprovalHisIgnoreFirstSkipFm(instId, ContextUtil.getCurrentUserId());
			List<IBpmTaskApproval> bpmTaskOpinions = this.bpmApprovalService.setAuditorInfo(taskApproves,true);
			result.setData(bpmTaskOpinions);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "流程执行路径", notes = "流程执行路径")
	public APIResult<List<FlowPathSimulationResultVo>> flowPathSimulation(
			@ApiParam(name = "flowPathSimulationVo", value = "flowPathSimulationVo", required = true) @RequestBody(required = true) FlowPathSimulationVo flowPathSimulationVo) {
		APIResult<List<FlowPathSimulationResultVo>> result = new APIResult<List<FlowPathSimulationResultVo>>();

			List<FlowPathSimulationResultVo> data;
		try {
			// The simulation input is passed through unchanged; the domain object decides whether
			// it works from an instance or a definition.
			data = this.bpmInst.flowPaths(flowPathSimulationVo);
			result.setData(data);
		} catch (Exception e) {
			setExceptionResult(result,StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
	
	@ApiOperation(value = "流程执行路径-FM", notes = "流程执行路径-FM")
	public APIResult<List<FlowPathSimulationResultVo>> fmFlowPathSimulation(
			@ApiParam(name = "instId", value = "instId", required = true) @RequestParam(name = "instId", required = true) String instId,
			@ApiParam(name = "data", value = "data", required = false) @RequestParam(name = "data", required = false) String data,
			@ApiParam(name = "userId", value = "userId", required = false) @RequestParam(name = "userId", required = false) String userId,
			@ApiParam(name = "account", value = "account", required = false) @RequestParam(name = "account", required = false) String account) {
		
		APIResult<List<FlowPathSimulationResultVo>> result = new APIResult<List<FlowPathSimulationResultVo>>();

			List<FlowPathSimulationResultVo> pathData;
		try {
			
			// Only instId and data reach the simulation; an existing instance is the starting
			// point.
			FlowPathSimulationVo flowPathSimulationVo = new FlowPathSimulationVo();
			flowPathSimulationVo.setInstId(instId);
			flowPathSimulationVo.setData(data);
			
			
			pathData = this.bpmInst.flowPaths(flowPathSimulationVo);
			result.setData(pathData);
		} catch (Exception e) {
			setExceptionResult(result,StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
	
	@ApiOperation(value = "流程执行路径-未启动-FM", notes = "流程执行路径-未启动-FM")
	public APIResult<List<FlowPathSimulationResultVo>> fmFlowDefPathSimulation(
			@ApiParam(name = "defId", value = "defId", required = true) @RequestParam(name = "defId", required = true) String defId,
			@ApiParam(name = "data", value = "data", required = true) @RequestParam(name = "data", required = true) String data,
			@ApiParam(name = "userId", value = "userId", required = false) @RequestParam(name = "userId", required = false) String userId,
			@ApiParam(name = "account", value = "account", required = false) @RequestParam(name = "account", required = false) String account) {
		
		APIResult<List<FlowPathSimulationResultVo>> result = new APIResult<List<FlowPathSimulationResultVo>>();

			List<FlowPathSimulationResultVo> pathData;
		try {
			
			// Simulates a path for a definition not yet started, so data is required to evaluate
			// conditions.
			FlowPathSimulationVo flowPathSimulationVo = new FlowPathSimulationVo();
			flowPathSimulationVo.setDefId(defId);
			flowPathSimulationVo.setData(data);
			
			
			pathData = this.bpmInst.flowPaths(flowPathSimulationVo);
			result.setData(pathData);
		} catch (Exception e) {
			setExceptionResult(result,StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "流程审批历史", notes = "流程审批历史-会签任务")
	public APIResult<List<IBpmTaskApproval>> flowHistorySign(@ApiParam(name = "batch", value = "batch", required = true) @RequestParam(name = "batch", required = true) String batch) {

		APIResult<List<IBpmTaskApproval>> result = new APIResult<List<IBpmTaskApproval>>();
		try {
			// Lists approvals of one countersign batch; auditor info is added with false as the
			// second argument, unlike the main history's true.
			List<IBpmTaskApproval> bpmTaskOpinions = this.bpmApprovalService.setAuditorInfo(this.bpmApprovalService.findSignApprovalHis(batch),false);
			result.setData(bpmTaskOpinions);
		} catch (Exception e) {
				setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);

		}

		
		return result;
	}

	@ApiOperation(value = "流程审批历史", notes = "流程审批历史-外部子流程")
	public APIResult<List<List<IBpmTaskApproval>>> flowHistoryCallSub(
			@ApiParam(name = "instId", value = "instId", required = true)  @RequestParam(name = "instId", required = true)String procInstanceId, 
			@ApiParam(name = "nodeId", value = "nodeId", required = true)  @RequestParam(name = "nodeId", required = true)String nodeId) {

		APIResult<List<List<IBpmTaskApproval>>> result = new APIResult<List<List<IBpmTaskApproval>>>();

		try {
			// Returns one approval list per instance of the external sub-process called at the
			// given node, hence the nested list.
			List<List<IBpmTaskApproval>> bpmTaskOpinions = this.bpmApprovalService.findCallSubApprovalHis(procInstanceId, nodeId);
			result.setData(bpmTaskOpinions);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "流程图", notes = "流程图")
	public APIResult<Map<String, Object>> flowImage(
			@ApiParam(name = "id", value = "id", required = false) @RequestParam(name = "id", required = false) String id,
			@ApiParam(name = "defKey", value = "defKey", required = false) @RequestParam(name = "defKey", required = false) String defKey,
			@ApiParam(name = "bizKey", value = "bizKey", required = false) @RequestParam(name = "bizKey", required = false) String bizKey) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			// defKey together with bizKey overrides id when a matching instance exists; otherwise
			// the given id is used.
			if (StringUtil.isNotBlank(defKey) && StringUtil.isNotBlank(bizKey)) {
				IBpmProcInst po = this.bpmInstRepository.getByDefKeyBizKey(defKey, bizKey);
				if (com.lc.ibps.base.core.util.BeanUtils.isNotEmpty(po)) id = po.getId();
			}
			Map<String, Object> flowImageMap = getFlowImage(id);
			result.setData(flowImageMap);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * Collects the instance (running or historic), its definition layout and the status colour
	 * legend for drawing a diagram.
	 */
	private Map<String, Object> getFlowImage(String id) {
		Map<String,Object> getFlowImageMap = Maps.newHashMap();
		BpmInstPo bpmInstPo = null;
		BpmInstHisPo bpmInstHisPo = null;
		BpmDefLayout bpmDefLayout = null;

		// A blank id skips lookups, so the map holds a null instance and layout but still has the
		// colour list.
		if (StringUtil.isNotBlank(id)) {
			bpmInstPo = bpmInstRepository.get(id);

			if (com.lc.ibps.base.core.util.BeanUtils.isEmpty(bpmInstPo)){
				bpmInstHisPo = bpmInstHisRepository.get(id);
				if (com.lc.ibps.base.core.util.BeanUtils.isEmpty(bpmInstHisPo)) {
					throw new BaseException(StateEnum.ERROR_BPMN_INSTANCE_NO_EXIST.getCode(), String.format(StateEnum.ERROR_BPMN_INSTANCE_NO_EXIST.getText(), id), id);
				}
			}
			// The layout comes from the definition that the found instance was started from.
			String defId = (com.lc.ibps.base.core.util.BeanUtils.isNotEmpty(bpmInstPo) ? bpmInstPo.getProcDefId() : bpmInstHisPo.getProcDefId());
			bpmDefLayout = this.diagramService.getLayoutByDefId(defId);
		}

		List<BpmProcessStatusColor> list = FlowStatusColorUtil.getProcessStatusColorList();

		getFlowImageMap.put("bpmProcInst", com.lc.ibps.base.core.util.BeanUtils.isNotEmpty(bpmInstPo) ? bpmInstPo : bpmInstHisPo);
		getFlowImageMap.put("instId", id);
		getFlowImageMap.put("bpmDefLayout", bpmDefLayout);
		getFlowImageMap.put("statusColorList", list);

		return getFlowImageMap;
	}

	@ApiOperation(value = "流程图", notes = "流程图")
	public APIResult<Map<String, Object>> flowImageXml(
			@ApiParam(name = "instId", value = "流程实例Id", required = false) @RequestParam(name = "instId", required = false) String instId,
			@ApiParam(name = "defId", value = "流程定义Id", required = false) @RequestParam(name = "defId", required = false) String defId,
			@ApiParam(name = "defKey", value = "流程定义key", required = false) @RequestParam(name = "defKey", required = false) String defKey,
			@ApiParam(name = "bizKey", value = "业务key", required = false) @RequestParam(name = "bizKey", required = false) String bizKey,
			@ApiParam(name = "taskId", value = "任务Id", required = false) @RequestParam(name = "taskId", required = false) String taskId,
			@ApiParam(name = "ignoreInstIdNull", value = "是否忽略实例ID为空", required = false) @RequestParam(name = "ignoreInstIdNull", required = false, defaultValue = "false") boolean ignoreInstIdNull
	) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			
			// Both stay empty when defId is given directly, because no instance is then resolved
			// and nothing is coloured.
			Map<String, FlowImageStyle> styleMap = new HashMap<String, FlowImageStyle>();
			
			List<BpmProcessStatusColor> statusColorList = new ArrayList<BpmProcessStatusColor>();
			
			// Without defId the instance is found via defKey with bizKey, else via taskId, else
			// from instId, and its definition id is used.
			if (StringUtil.isBlank(defId)) {
				if (StringUtil.isNotBlank(bizKey)) {
					IBpmProcInst po = this.bpmInstRepository.getByDefKeyBizKey(defKey, bizKey);
					if (com.lc.ibps.base.core.util.BeanUtils.isNotEmpty(po)) instId = po.getId();
				} else if (com.lc.ibps.base.core.util.BeanUtils.isNotEmpty(taskId)) { 
					IBpmTask task = bpmTaskService.getByTaskId(taskId);
					if (com.lc.ibps.base.core.util.BeanUtils.isNotEmpty(task)) instId = task.getProcInstId();
				} 
				
				// An unresolved instance gives a plain warning when ignoreInstIdNull is set and an
				// error otherwise.
				if (StringUtil.isBlank(instId)) {
					if(ignoreInstIdNull){
						setExceptionResult(result, StateEnum.WARN.getCode(), "没有与流程关联！",null);
						return result;
					}else{
						// 流程实例ID为空!!
						throw new BaseException(StateEnum.ERROR_BPMN_INST_ID.getCode(), StateEnum.ERROR_BPMN_INST_ID.getText(), new Object[0]);
					}

				}
				
				BpmInstPo bpmInstPo = bpmInstRepository.get(instId);
				BpmInstHisPo bpmInstHisPo = null;
				// Node styles are computed from the instance's status before checking which table
				// holds the instance.
				styleMap = flowStatusService.getProcInstStatus(instId);
				statusColorList = FlowStatusColorUtil.getProcessStatusColorList();
				if(com.lc.ibps.base.core.util.BeanUtils.isEmpty(bpmInstPo)) bpmInstHisPo = bpmInstHisRepository.get(instId);
				// The instance must exist in either the running or the history table.
				if(com.lc.ibps.base.core.util.BeanUtils.isEmpty(bpmInstPo) && com.lc.ibps.base.core.util.BeanUtils.isEmpty(bpmInstHisPo)) throw new BaseException(StateEnum.ERROR_BPMN_INSTANCE_NO_EXIST.getCode(), String.format(StateEnum.ERROR_BPMN_INSTANCE_NO_EXIST.getText(), instId), instId);
				defId = com.lc.ibps.base.core.util.BeanUtils.isNotEmpty(bpmInstPo) ? bpmInstPo.getProcDefId() : bpmInstHisPo.getProcDefId(); 
			}
			
			// The stored XML is fetched by definition id; a missing record yields an empty xml
			// string.
			BpmDefineXmlPo po = this.bpmDefineXmlRepository.get(defId);
				// Each xns=" attribute prefix is rewritten to xmlns=", and the &#10; and &#13;
				// newline and carriage-return character references are removed from the XML text.
				result.setData(b()
						.a("xml", com.lc.ibps.base.core.util.BeanUtils.isNotEmpty(po) ? po.getDefXml().replace("xns=\"", "xmlns=\"").replaceAll("&#10;", "").replaceAll("&#13;", "") : "")
						.a("styleMap", styleMap)
						.a("statusColorList", statusColorList)
						.p());
			
			// Viewing is logged as a FLOW_IMAGE operation; instId is null here when the diagram
			// was requested by defId alone.
			BpmOperUtil.saveInstLog(BpmOperTypeEnum.FLOW_IMAGE, ContextUtil.getCurrentUserId(), "", instId);
			
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
	
	
	@ApiOperation(value = "流程启动-选择路径、执行人", notes = "流程启动-选择路径、执行人")
	public APIResult<Void> startOutgoing(
			@ApiParam(name = "preStartVo", value = "请求数据", required = true) @RequestBody(required = true) PreStartVo preStartVo) {

		APIResult<Void> result = new APIResult<Void>();
		try {
			String defId = preStartVo.getDefId();
			
			// Without defId, the flow to start is the one configured as triggered by the given
			// task's node and action.
			if (StringUtil.isBlank(defId)) {
				String actionName = preStartVo.getActionName();
				String actionAlias = preStartVo.getActionAlias();
				String taskId = preStartVo.getTaskId();
				// The task supplies the source definition and node under which triggered flows are
				// configured.
				BpmTaskPo task = this.bpmTaskRepository.get(taskId);
				String srcDefId = task.getProcDefId();
				String nodeId = task.getNodeId();
				
				
				List<BpmTrigerFlowPo> trigerFlows = this.bpmTrigerFlowRepository.findByDefIdAndNodeId(srcDefId, nodeId);
				if (com.lc.ibps.base.core.util.BeanUtils.isEmpty(trigerFlows)) {
					// 尚未配置触发流程!!
				    throw new BaseException(StateEnum.ERROR_BPMN_INST_TRIGGER_PROCESS_NOT_CONFIGURED.getCode(),
				    		StateEnum.ERROR_BPMN_INST_TRIGGER_PROCESS_NOT_CONFIGURED.getText(), new Object[0]);
				}
				
				int idx = 0;
				String defKey = null;
				IBpmDefine define = null;
				// A configured flow matches the custom action by its alias, or any other action by
				// name; matches whose definition key does not resolve are skipped with a warning
				// and not counted. With two resolvable matches idx reaches 2.
				for (BpmTrigerFlowPo trigerFlow : trigerFlows) {
					if (ActionType.CUSTOM.getKey().equals(actionName) && trigerFlow.getAction().equals(actionAlias)) {
						defKey = trigerFlow.getTrigerFlowKey();
						define = this.bpmDefineService.getBpmDefinitionByDefKey(defKey);
						if (com.lc.ibps.base.core.util.BeanUtils.isEmpty(define)) {
						    logger.warn(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.startOutgoing.define", new Object[] { defKey }));
							continue;
						}
						defId = define.getDefId();
						idx++;
					} else if (trigerFlow.getAction().equals(actionName)){
						defKey = trigerFlow.getTrigerFlowKey();
						define = this.bpmDefineService.getBpmDefinitionByDefKey(defKey);
						if (com.lc.ibps.base.core.util.BeanUtils.isEmpty(define)) {
						    logger.warn(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.startOutgoing.define", new Object[] { defKey }));
							continue;
						}
						defId = define.getDefId();
						idx++;
					}
				}
				// Exactly one resolvable triggered flow is required; zero or several are errors.
				if (idx == 0) {
					// 尚未配置触发流程!!
				     throw new BaseException(StateEnum.ERROR_BPMN_INST_TRIGGER_PROCESS_NOT_CONFIGURED.getCode(),
				    		 StateEnum.ERROR_BPMN_INST_TRIGGER_PROCESS_NOT_CONFIGURED.getText(), new Object[0]);
				} else if(idx > 1) {
					// 暂不支持多流程配置触发功能!!
				     throw new BaseException(StateEnum.ERROR_BPMN_INST_NOT_SUPPORT_CONFIGURE_MULTIPLE_TRIGGER_PROCESSES.getCode(),
				    		 StateEnum.ERROR_BPMN_INST_NOT_SUPPORT_CONFIGURE_MULTIPLE_TRIGGER_PROCESSES.getText(), new Object[0]);
				}
			}
			
			
			List<IBpmNodeDefine> outgoingNodes = new ArrayList<IBpmNodeDefine>();
			IBpmProcDefine<IBpmProcExtendDefine> procDefinition = this.bpmDefineReader.getBpmProcDefine(defId);
			List<IBpmNodeDefine> firstNodes = this.bpmDefineReader.findStartNode(defId);
			BpmDefineAttributes attributes = procDefinition.getBpmProcExtendDefine().getExtendAttributes();
			boolean skipFirstNode = true;
			// skipFirstNode defaults to true, in which case the nodes after the start nodes are
			// offered instead of the start nodes themselves.
			if(BeanUtils.isNotEmpty(attributes)) skipFirstNode = attributes.isSkipFirstNode();
			outgoingNodes.addAll(firstNodes);
			if (skipFirstNode) {
				// 跳过第一个节点时，取第一个节点的后续节点
				outgoingNodes.clear();
				for (IBpmNodeDefine node : firstNodes) {
					outgoingNodes.addAll(node.getOutgoingNodeList());
				}
			}
			Map<String, String> nodeSupportSelectPath = new HashMap<String, String>();
			// Gateways are replaced by their targets, and each reachable task records whether its
			// path is selectable.
			outgoingNodes = handlerSelectOutgoingNodes(outgoingNodes, nodeSupportSelectPath, true);
			
			
			result.addVariable("defId", defId);
			result.addVariable("nodeSupportSelectPath", nodeSupportSelectPath);
			result.addVariable("outgoingNodes", outgoingNodes);
			
			
			
			// A fresh instance id stands in for the instance that does not exist yet, so assignee
			// rules can be evaluated in preview.
			String instId = UniqueIdUtil.getId();
			String busData = preStartVo.getData();
			// Makes the submitted business data visible to assignee evaluation through the context
			// action command.
			setCmd(defId, instId, busData);
			
			// Both preview flags are true because no instance has started; the users are returned
			// under outgoingNodesUsersMap.
			calcUsers(ContextUtil.getCurrentUserId(), defId, instId, outgoingNodes, result, "outgoingNodesUsersMap", true, true);
			
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * Wraps busData in a BO data object for the definition's BO and publishes it through a
	 * task-finish command on BpmnContextUtil.
	 */
	private void setCmd(String defId, String instId, String busData) {
		Map<String, DataObjectModel> map = new HashMap<String, DataObjectModel>();
		IBpmProcDefine<IBpmProcExtendDefine> bpmProcessDef = this.bpmDefineReader.getBpmProcDefine(defId);
		BpmProcExtendDefine bpmProcessDefExt = (BpmProcExtendDefine) bpmProcessDef.getBpmProcExtendDefine();
		ProcBoDefine boDef = bpmProcessDefExt.getBoDefine();
		String key = boDef.getKey();
		DataObjectModel dataObject = null;
		// The data object is created from the definition's BO key and version plus the raw data;
		// failure aborts with the remote state and cause.
		APIResult<DataObjectModel> dataObjectResult = this.boInstanceService.createDataObject(new DataObjectVo(key, boDef.getVersion(), busData));
		if (dataObjectResult.isSuccess()) {
			dataObject = dataObjectResult.getData();
		}else{
			throw new NotRequiredI18nException(dataObjectResult.getState(), dataObjectResult.getCause());
		}
		if (com.lc.ibps.base.core.util.BeanUtils.isNotEmpty(dataObject)) {
			// Data objects are keyed by BO code in the bo_inst_ transit variable.
			map.put(dataObject.getBoDef().getCode(), dataObject);
		}
		
		IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();
		cmd.setInstId(instId);
		cmd.setBusData(busData);
		cmd.addTransitVars("bo_inst_", map);
		
		// The command is placed on the shared context rather than returned; calcUsers relies on
		// this being done first.
		BpmnContextUtil.setActionCmd(cmd);
	}
	
	
	protected void calcUsers(String startId, String defId, String instId, List<IBpmNodeDefine> nodeList, APIResult<Void> result, String key, boolean runtimePreview, boolean preview) {
		if(com.lc.ibps.base.core.util.BeanUtils.isNotEmpty(nodeList)) {
			// One variable map for the instance is built once and reused for every node's assignee
			// lookup.
			Map<String, Object> variables = this.bpmIdentityService.createVariableMap(instId);
			Map<String, List<Map<String, String>>> userListMap = new HashMap<String, List<Map<String, String>>>();
			for (IBpmNodeDefine nodeDef : nodeList) {
				List<BpmIdentity> userList = this.bpmIdentityService.findByDefIdNodeIdData(variables, startId, defId, instId, nodeDef.getNodeId(), runtimePreview, preview);
				List<Map<String, String>> userMapList = this.bpmIdentityExtractService.extractUser(userList);
				userListMap.put(nodeDef.getNodeId(), userMapList);
			}
			// The same node-id-to-users map is added twice: as a JSON string under key and as the
			// map object under a second name built from key and "Object". An empty node list adds
			// neither.
			result.addVariable(key, JacksonUtil.toJsonString(userListMap));
			result.addVariable(StringUtil.build(new Object[]{key, "Object"}), userListMap);
		}
	}
	
	
	/**
	 * Flattens gateways into the task nodes behind them. Targets of an exclusive gateway are
	 * marked "true" (path selectable), those of inclusive or parallel gateways "false", and other
	 * nodes get the flag passed in.
	 */
	protected List<IBpmNodeDefine> handlerSelectOutgoingNodes(List<IBpmNodeDefine> outgoingNodes, Map<String, String> nodeSupportSelectPath, boolean support) {
		if(com.lc.ibps.base.core.util.BeanUtils.isEmpty(outgoingNodes)) {
			return Collections.emptyList();
		}
		List<IBpmNodeDefine> returnList = new ArrayList<IBpmNodeDefine>();
		for (IBpmNodeDefine bpmNodeDef : outgoingNodes) {
			NodeType nodeType = bpmNodeDef.getType();
			// Example: start -> exclusive -> A, B marks A and B "true"; start -> parallel -> C, D
			// marks them "false"; parallel -> exclusive -> E marks E "true" because the inner
			// gateway decides.
			if (NodeType.EXCLUSIVEGATEWAY.equals(nodeType)) {
				returnList.addAll(handlerSelectOutgoingNodes(bpmNodeDef.getOutgoingNodeList(), nodeSupportSelectPath, true));
			} else if (NodeType.INCLUSIVEGATEWAY.equals(nodeType) || NodeType.PARALLELGATEWAY.equals(nodeType)) {
				returnList.addAll(handlerSelectOutgoingNodes(bpmNodeDef.getOutgoingNodeList(), nodeSupportSelectPath, false));
			} else {
				// A node reached through two gateways appears twice in the list, and its map entry
				// keeps the flag from the last visit.
				if (null != nodeSupportSelectPath) {
					nodeSupportSelectPath.put(bpmNodeDef.getNodeId(), Boolean.valueOf(support).toString());
				}
				returnList.add(bpmNodeDef);
			}
		}
		return returnList;
	}
	
	@ApiOperation(value = "根据流程定义key和业务主键获取相关流程实例", notes = "根据流程定义key和业务主键获取相关流程实例")
	public APIResult<IBpmProcInst> getByDefKeyBizKey(@ApiParam(name = "defKey", value = "流程定义key", required = false) @RequestParam(name = "defKey", required = false) String defKey,
			@ApiParam(name = "bizKey", value = "业务主键", required = false) @RequestParam(name = "bizKey", required = false) String bizKey) {
		APIResult<IBpmProcInst> result = new APIResult<IBpmProcInst>();
		try {
			// The result data is whatever the repository returns for the pair, and may be empty.
			IBpmProcInst po = this.bpmInstRepository.getByDefKeyBizKey(defKey, bizKey);
			result.setData(po);
		} catch (Exception e) {
		setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}

		
		return result;
	}

	@ApiOperation(value = "根据业务主键获取审批的处理状态或动作", notes = "根据业务主键获取审批的处理状态或动作")
	public APIResult<String> getActionStatus(@ApiParam(name = "bizKey", value = "业务主键", required = true) @RequestParam(name = "bizKey", required = true) String bizKey) {
		APIResult<String> result = new APIResult<String>();
		try {
			String actionName = "";
			// No instance for the business key yields an empty-string action instead of an error.
			IBpmProcInst procInst = this.bpmInstRepository.getInfoByBizKey(bizKey);
			if (com.lc.ibps.base.core.util.BeanUtils.isEmpty(procInst)) {
				result.setData(actionName);
				return result;
			}
			String instId = procInst.getId();
			// The action name comes from the task command stored on the context for this instance.
			IbpsTaskFinishCmd taskCmd = (IbpsTaskFinishCmd) BpmnContextUtil.getActionCmd(instId);
			actionName = taskCmd.getActionName();
			result.setData(actionName);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}

		return result;
	}

	@ApiOperation(value = "业务数据启动流程（列表页）", notes = "业务数据启动流程（列表页）", extensions = { @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")) })
	@Signature
	public APIResult<String> startFlowFromList(
			@ApiParam(name = "ids", value = "业务主键", required = true) @RequestParam(name = "ids", required = true) String[] ids,
			@ApiParam(name = "formKey", value = "表单标识", required = true) @RequestParam(name = "formKey", required = true) String formKey,
			@ApiParam(name = "defKey", value = "流程定义标识", required = true) @RequestParam(name = "defKey", required = true) String defKey) {
		APIResult<String> result = new APIResult<String>();
		try {
			// Records are fetched in "table" mode by the BO of the given form.
			String saveType = "table";
			DataObjectModel dataObject = null;
			IbpsProcInstCmd cmd = null;
			if (com.lc.ibps.base.core.util.BeanUtils.isNotEmpty(ids)) {

				BoDefPo boDefPo = null;

				IBoDefService boDefService = AppUtil.getBean(IBoDefService.class);
				// The BO definition is resolved from the form key; failure ends the call with the
				// remote state.
				APIResult<BoDefPo> boDefPoResult = boDefService.getByFormKey(formKey);
				if (boDefPoResult.isSuccess()) {
					boDefPo = boDefPoResult.getData();
				}else{
					result.setState(boDefPoResult.getState());
					result.setCause(boDefPoResult.getCause());
					return result;
				}
				
				String code = boDefPo.getCode();
				Integer version = boDefPo.getVersion();
				
				List<ProcInstCmd> cmds = new ArrayList<ProcInstCmd>();
				for (String id : ids) {
					// Any id whose data cannot be loaded ends the call before any instance is
					// started, because starting happens after the loop.
					APIResult<DataObjectModel> boResult = this.boInstanceService.getDataObject(saveType, id, code, version);
					if (boResult.isSuccess()) {
						dataObject = boResult.getData();
					}else{
						result.setState(boResult.getState());
						result.setCause(boResult.getCause());
						return result;
					}
					cmd = getStartCmd(defKey, "", dataObject.getData(), id);
					// Overrides the true set inside getStartCmd because these records already
					// exist and must not be saved again by the engine.
					BpmCmdVariableUtil.setIsSaveBusinessData(cmd, false);//设置不保存业务数据
					cmds.add(cmd);
				}
				// All commands are passed to the service in one call.
				bpmProcInstService.startProcInst(cmds);
				result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.success"));
				
			} else {
				result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.noSelect"));
			}
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "业务数据异步启动流程（列表页）", notes = "业务数据异步启动流程（列表页）", hidden = true, extensions = { @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")) })
	@Signature
	public APIResult<String> startFlowFromListAsync(
			@ApiParam(name = "ids", value = "业务主键", required = true) @RequestParam(name = "ids", required = true) String[] ids,
			@ApiParam(name = "formKey", value = "表单标识", required = true) @RequestParam(name = "formKey", required = true) String formKey,
			@ApiParam(name = "defKey", value = "流程定义标识", required = true) @RequestParam(name = "defKey", required = true) String defKey) {
		APIResult<String> result = new APIResult<String>();
		try {
			String saveType = "table";
			DataObjectModel dataObject = null;
			IbpsProcInstCmd cmd = null;
			if (com.lc.ibps.base.core.util.BeanUtils.isNotEmpty(ids)) {

				BoDefPo boDefPo = null;

				IBoDefService boDefService = AppUtil.getBean(IBoDefService.class);
				APIResult<BoDefPo> boDefPoResult = boDefService.getByFormKey(formKey);
				if (boDefPoResult.isSuccess()) {
					boDefPo = boDefPoResult.getData();
				}else{
					result.setState(boDefPoResult.getState());
					result.setCause(boDefPoResult.getCause());
					return result;
				}

				String code = boDefPo.getCode();
				Integer version = boDefPo.getVersion();

				for (String id : ids) {
					APIResult<DataObjectModel> boResult = this.boInstanceService.getDataObject(saveType, id, code, version);
					if (boResult.isSuccess()) {
						dataObject = boResult.getData();
					}else{
						result.setState(boResult.getState());
						result.setCause(boResult.getCause());
						return result;
					}
					cmd = getStartCmd(defKey, "", dataObject.getData(), id);
					BpmCmdVariableUtil.setIsSaveBusinessData(cmd, false);//设置不保存业务数据
					// Each id starts as soon as its command is built, so when a later id fails to
					// load, earlier ones have already been handed off.
					bpmProcInstService.startProcInstAsync(cmd);
				}
				result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.startFlowSuccess"));

			} else {
				result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.noSelect"));
			}
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
	
	
	/**
	 * Throws when business keys may not repeat and an instance already exists for this definition
	 * key and id.
	 */
	private void isStarted(String id, String defKey) {
		Boolean dataMultipleUse = AppUtil.getProperty("bpm.instance.business-key.repeat", Boolean.class, false);
		if (!dataMultipleUse) {
			// 仅用于判断数据是否能启动流程
			IBpmProcInst bpmInstPo = this.bpmInstRepository.getByDefKeyBizKey(defKey, id);
			if (com.lc.ibps.base.core.util.BeanUtils.isNotEmpty(bpmInstPo)) {
				throw new BaseException(StateEnum.ERROR_BPMN_DEFINITION_EXISTING_INSTANCE.getCode(), 
						String.format(StateEnum.ERROR_BPMN_DEFINITION_EXISTING_INSTANCE.getText(), id), new Object[] { id });
			}
		}
	}
	
	
	/**
	 * Request-aware variant: like the four-argument overload below but jumpType, destination and
	 * nodeUsers are read from the request.
	 */
	private IbpsProcInstCmd getStartCmd(APIRequest request, String defKey, String busData, String id) {
		
		// A given id means existing data and save mode "default"; a blank id is replaced by a
		// generated key with save mode "add".
		boolean upd = StringUtil.isNotBlank(id);
		id = upd ? id : UniqueIdUtil.getId();
		
		IBpmDefine bpmDefine = this.bpmDefineService.getBpmDefinitionByDefKey(defKey, false);
		if (com.lc.ibps.base.core.util.BeanUtils.isEmpty(bpmDefine)) {
			throw new BaseException(StateEnum.ERROR_BPMN_NOT_EXISTED_KEY.getCode(), 
					String.format(StateEnum.ERROR_BPMN_NOT_EXISTED_KEY.getText(), defKey), new Object[] { defKey });
		}
		String jumpType = RequestUtil.getString(request, "jumpType", "common");
	
		String destination = RequestUtil.getString(request, "destination","");
	
		String nodeUsers = RequestUtil.getString(request, "nodeUsers");
	
		Map<String, List<BpmIdentity>> specUserMap = BpmIdentityUtil.getBpmIdentity(nodeUsers);
		
		
		IbpsProcInstCmd cmd = new IbpsProcInstCmd();
		
		//设置业务主键
		cmd.setBusinessKey(id);
	
		
		cmd.setFlowKey(defKey);
		cmd.setDestination(destination);
		cmd.setJumpType(jumpType);
		cmd.setNodeUsers(nodeUsers);
		
		
		// The repeat check runs against the final id, including a freshly generated one.
		isStarted(id, defKey);
		
		cmd.setDestination(destination);
		cmd.setNodeUsers(nodeUsers);
		// Because id is never blank here, createCmd loads the record by id whenever busData is
		// blank.
		createCmd(bpmDefine.getDefId(), 0, specUserMap, cmd, id, busData);
		
		
		cmd.setVariables(getProcStartVars(bpmDefine.getDefId(), null));
		// The engine saves business data by default; list-based callers switch this off after the
		// call.
		BpmCmdVariableUtil.setIsSaveBusinessData(cmd, true);
		BpmCmdVariableUtil.setSaveBusinessDataMode(cmd, upd ? "default" : "add");

		return cmd;
	}

	/**
	 * Builds a start command from a definition key, optional destination, business data and record
	 * id, without caller-chosen assignees and with version 0.
	 */
	private IbpsProcInstCmd getStartCmd(String defKey, String destination, String busData, String id) {
		
		boolean upd = StringUtil.isNotBlank(id);
		id = upd ? id : UniqueIdUtil.getId();
		
		IBpmDefine bpmDefine = this.bpmDefineService.getBpmDefinitionByDefKey(defKey, false);
		if (com.lc.ibps.base.core.util.BeanUtils.isEmpty(bpmDefine)) {
			throw new BaseException(StateEnum.ERROR_BPMN_NOT_EXISTED_KEY.getCode(), 
					String.format(StateEnum.ERROR_BPMN_NOT_EXISTED_KEY.getText(), defKey), new Object[] { defKey });
		}
	
		// nodeUsers is fixed to an empty JSON array, so no assignees come from the caller.
		String nodeUsers = "[]";
		Map<String, List<BpmIdentity>> specUserMap = BpmIdentityUtil.getBpmIdentity(nodeUsers);

		IbpsProcInstCmd cmd = new IbpsProcInstCmd();
		cmd.setFlowKey(defKey);
		cmd.setBusinessKey(id);
		
		isStarted(id, defKey);
		
		cmd.setDestination(destination);
		cmd.setNodeUsers(nodeUsers);
		createCmd(bpmDefine.getDefId(), 0, specUserMap, cmd, id, busData);
		
		
		cmd.setVariables(getProcStartVars(bpmDefine.getDefId(), null));
		BpmCmdVariableUtil.setIsSaveBusinessData(cmd, true);
		BpmCmdVariableUtil.setSaveBusinessDataMode(cmd, upd ? "default" : "add");
		
		return cmd;
	}

	@ApiOperation(value = "业务数据启动流程（编辑页）", notes = "业务数据启动流程（编辑页）", extensions = { @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")) })
	@Signature
	public APIResult<String> startFlowFromEdit(
			@ApiParam(name = "busDataStartVo", value = "业务数据请求数据对象", required = true) @RequestBody(required = true) BusDataStartVo busDataStartVo) {
		APIResult<String> result = new APIResult<String>();

		// A blank pk starts on a generated business key, which is returned as dataId.
		String pk = busDataStartVo.getPk();
		String data = busDataStartVo.getData();
		String flowKey = busDataStartVo.getFlowKey();

		IbpsProcInstCmd cmd = null;
		try {
			cmd = getStartCmd(flowKey, "", data, pk);
			IBpmProcInst bpmProcInst = bpmProcInstService.startProcInst(cmd);
			// dataId lets the edit page learn the key of a newly created record.
			result.addVariable("dataId", bpmProcInst.getBizKey());
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.success"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "业务数据异步启动流程（编辑页）", notes = "业务数据异步 启动流程（编辑页）", hidden = true, extensions = { @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")) })
	@Signature
	public APIResult<String> startFlowFromEditAsync(
			@ApiParam(name = "busDataStartVo", value = "业务数据请求数据对象", required = true) @RequestBody(required = true) BusDataStartVo busDataStartVo) {
		APIResult<String> result = new APIResult<String>();

		String pk = busDataStartVo.getPk();
		String data = busDataStartVo.getData();
		String flowKey = busDataStartVo.getFlowKey();

		IbpsProcInstCmd cmd = null;
		try {
			// The asynchronous variant returns only a message; the business key is not known when
			// the call returns.
			cmd = getStartCmd(flowKey, "", data, pk);
			bpmProcInstService.startProcInstAsync(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.startFlowSuccess"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "流程审批历史和审批意见", notes = "流程审批历史和审批意见")
	public APIResult<Map<String, Object>> flowHistoryAndOpinion(
			@ApiParam(name = "flowHistoryVo", value = "flowHistoryVo", required = true) @RequestBody(required = true) FlowHistoryVo flowHistoryVo) {

		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			String instId = flowHistoryVo.getInstId();
			String taskId = flowHistoryVo.getTaskId();
			String defId = null;
			// A task id gives both the instance and the definition directly; an instance id is
			// looked up in the running table, then in history.
			if (StringUtil.isBlank(instId) && StringUtil.isNotBlank(taskId)) {
				IBpmTask task = this.bpmTaskService.getByTaskId(taskId);
				if (com.lc.ibps.base.core.util.BeanUtils.isEmpty(task)) {
					// 流程实例不存在,无法查看流程审批历史
				    throw new BaseException(StateEnum.ERROR_BPMN_INST_APPROVED.getCode(), StateEnum.ERROR_BPMN_INST_APPROVED.getText(), new Object[0]);
				}
				instId = task.getProcInstId();
				defId = task.getProcDefId();
			}else if(StringUtil.isNotBlank(instId)){
				BpmInstPo instPo = bpmInstRepository.get(instId);
				if(BeanUtil.isNotEmpty(instPo)){
					defId = instPo.getProcDefId();
				}else{
					BpmInstHisPo instHisPo = bpmInstHisRepository.get(instId);
					if(BeanUtil.isEmpty(instHisPo)){
						throw new BaseException(StateEnum.ERROR_BPMN_INSTANCE_NO_EXIST.getCode(), String.format(StateEnum.ERROR_BPMN_INSTANCE_NO_EXIST.getText(), instId), instId);
					}
					defId = instHisPo.getProcDefId();
				}
			}
			// Neither instId nor taskId produced an instance, handled as in flowHistory.
			if (StringUtil.isBlank(instId)) {
				if(flowHistoryVo.isIgnoreInstIdNull()){
					setExceptionResult(result, StateEnum.WARN.getCode(), I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.flowHistory"),null);
					return result;
				}else {
					// 流程实例Id为空!!
					throw new BaseException(StateEnum.ERROR_BPMN_INST_ID.getCode(), StateEnum.ERROR_BPMN_INST_ID.getText(), new Object[0]);
				}
			}
			
			// The form service builds the opinion and history attributes for the definition,
			// instance and current user.
			Map<String, Object> attributes = this.bpmFormService.getFormOpinionAndHistory(defId, instId, ContextUtil.getCurrentUserId());
			result.setData(attributes);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	
	@ApiOperation(value = "业务数据启动流程（列表页）", notes = "业务数据启动流程（列表页）", extensions = { @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")) })
	@Signature
	public APIResult<String> startFlowFromListByRequest(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		// Synchronous entry point; the shared implementation is called with async false.
		return startFlowFromListByRequest(request, false);
	}

	/**
	 * Validates ids, formKey and defKey up front and then follows the same load-per-id loop as
	 * startFlowFromList, using the request for jump and assignee settings.
	 */
	private APIResult<String> startFlowFromListByRequest(APIRequest request, boolean async) {
		APIResult<String> result = new APIResult<String>();
		try {
			String[] ids = RequestUtil.getStringAryByStr(request, "ids");
			if (BeanUtils.isEmpty(ids)) {
				throw new BaseException(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getCode(),
						String.format(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getText(), "ids:数据主键数组"),
						new Object[] { "ids:数据主键数组" });
			}
			String formKey = RequestUtil.getString(request, "formKey");
			if(StringUtil.isBlank(formKey)) {
				throw new BaseException(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getCode(),
						String.format(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getText(), "formKey:表单标识"),
						new Object[] { "formKey:表单标识" });
			}
			String defKey = RequestUtil.getString(request, "defKey");
			if(StringUtil.isBlank(defKey)) {
				throw new BaseException(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getCode(),
						String.format(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getText(), "defKey:流程标识"),
						new Object[] { "defKey:流程标识" });
			}
			
			
			String saveType = "table";
			DataObjectModel dataObject = null;
			IbpsProcInstCmd cmd = null;
			if (com.lc.ibps.base.core.util.BeanUtils.isNotEmpty(ids)) {
				
				BoDefPo boDefPo = null;
				
				
				IBoDefService boDefService = AppUtil.getBean(IBoDefService.class);
				APIResult<BoDefPo> boDefPoResult = boDefService.getByFormKey(formKey);
				if (boDefPoResult.isSuccess()) {
					boDefPo = boDefPoResult.getData();
				}else{
					result.setState(boDefPoResult.getState());
					result.setCause(boDefPoResult.getCause());
					return result;
				}
				
				
				String code = boDefPo.getCode();
				Integer version = boDefPo.getVersion();
				List<ProcInstCmd> cmds = new ArrayList<ProcInstCmd>();
				for (String id : ids) {
					APIResult<DataObjectModel> boResult = this.boInstanceService.getDataObject(saveType, id, code, version);
					if (boResult.isSuccess()) {
						dataObject = boResult.getData();
					}else{
						result.setState(boResult.getState());
						result.setCause(boResult.getCause());
						return result;
					}
					cmd = getStartCmd(request, defKey, dataObject.getData(), id);
					BpmCmdVariableUtil.setIsSaveBusinessData(cmd, false);//设置不保存业务数据
					cmds.add(cmd);
					// In async mode each command is handed off as soon as it is built; otherwise
					// all are started together after every id loaded.
					if (async) {
						bpmProcInstService.startProcInstAsync(cmd);
					}
				}
				if (!async) {
					bpmProcInstService.startProcInst(cmds);
				}
				// The message key differs: startFlowSuccess for async, success for synchronous.
				result.setMessage(I18nUtil.getMessage(async ? "com.lc.ibps.bpmn.provider.BpmInstProvider.startFlowSuccess" : "com.lc.ibps.bpmn.provider.BpmInstProvider.success"));
				
			} else {
				result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.noSelect"));
			}
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "业务数据异步启动流程（列表页）", notes = "业务数据异步启动流程（列表页）", hidden = true, extensions = { @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")) })
	@Signature
	public APIResult<String> startFlowFromListByRequestAsync(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		return startFlowFromListByRequest(request, true);
	}
	
	@ApiOperation(value = "业务数据启动流程（编辑页）", notes = "业务数据启动流程（编辑页）", extensions = { @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")) })
	public APIResult<String> startFlowFromEditByRequest(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		return startFlowFromEditByRequest(request, false);
	}

	private APIResult<String> startFlowFromEditByRequest(APIRequest request, boolean async) {
		APIResult<String> result = new APIResult<String>();
		
		// The business-data start object arrives as a JSON string inside the request, under
		// busDataStartVo.
		String busDataStart = RequestUtil.getString(request, "busDataStartVo");

		if(StringUtil.isBlank(busDataStart)) {
			throw new BaseException(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getCode(),
					String.format(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getText(), "busDataStartVo:数据启动对象"),
					new Object[] { "busDataStartVo:数据启动对象" });
		}
		
		BusDataStartVo busDataStartVo = JacksonUtil.getDTO(busDataStart, BusDataStartVo.class);

		String pk = busDataStartVo.getPk();
		String data = busDataStartVo.getData();
		String flowKey = busDataStartVo.getFlowKey();


		IbpsProcInstCmd cmd = null;
		try {
			// The request supplies jumpType, destination and nodeUsers; a blank pk starts on a
			// generated key.
			cmd = getStartCmd(request, flowKey, data, pk);
			if (async) {
				bpmProcInstService.startProcInstAsync(cmd);
				result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.startFlowSuccess"));
				return result;
			}
			IBpmProcInst bpmProcInst = bpmProcInstService.startProcInst(cmd);
			result.addVariable("dataId", bpmProcInst.getBizKey());
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.success"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "业务数据异步启动流程（编辑页）", notes = "业务数据异步 启动流程（编辑页）", hidden = true, extensions = { @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")) })
	@Signature
	public APIResult<String> startFlowFromEditByRequestAsync(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		return startFlowFromEditByRequest(request, true);
	}
	
	//批量启动流程
	@ApiOperation(value = "通过子表控件主键ids批量启动流程", notes = "通过子表控件主键ids批量启动流程", extensions = { @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")) })
	@Signature
	public APIResult<String> startSubDefDataList(
			@ApiParam(name = "busDataStartVo", value = "业务数据请求数据对象", required = true) @RequestBody(required = true) List<SubDefDataStartVo> voList) {
		// Starts one instance per entry, each with its own definition key, primary key and BO
		// data, and returns their ids.
		APIResult<String> result = new APIResult<String>();
		
		try {
			IbpsProcInstCmd cmd = null;
			if (com.lc.ibps.base.core.util.BeanUtils.isNotEmpty(voList)) {

				List<ProcInstCmd> cmds = new ArrayList<ProcInstCmd>();
				for (SubDefDataStartVo startVo : voList) {
					
					String pk = startVo.getPk();
					
					// Unlike the list-page starts, the engine save flag stays true, so the
					// supplied BO data is saved by the engine.
					cmd = getStartCmd(startVo.getDefKey(), "", startVo.getBoData(), pk);
				
					cmds.add(cmd);
				}
				
				// All commands go to the service together, and each returned instance is mapped to
				// its instance id, engine id and business key.
				List<IBpmProcInst> instList = bpmProcInstService.startProcInsts(cmds);

				List<BpmInstStartReturnVo> data = new ArrayList<BpmInstStartReturnVo>();
				
				if (com.lc.ibps.base.core.util.BeanUtils.isNotEmpty(instList)) {
					for (IBpmProcInst inst : instList) {
						data.add(new BpmInstStartReturnVo(inst.getId(), inst.getBpmnInstId(), inst.getBizKey()));
					}
				}
				
				result.addVariable("data", data);
				result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.success"));
				
				
			} else {
				result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.noSelect"));
			}
			
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		
		return result;
	}
	
	
}
