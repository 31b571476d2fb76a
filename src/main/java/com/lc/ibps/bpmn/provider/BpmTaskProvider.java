package com.lc.ibps.bpmn.provider;
import com.google.common.collect.Maps;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmTaskMgrService;
import com.lc.ibps.bpmn.api.IBpmTaskService;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.identity.BpmIdentityExtractService;
import com.lc.ibps.bpmn.api.nat.task.NatTaskService;
import com.lc.ibps.bpmn.api.service.BpmApprovalService;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.api.service.BpmDefineService;
import com.lc.ibps.bpmn.api.service.BpmFormService;
import com.lc.ibps.bpmn.api.service.BpmIdentityService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.api.service.BpmTaskManagerService;
import com.lc.ibps.bpmn.api.service.BpmTaskService;
import com.lc.ibps.bpmn.api.service.DiagramService;
import com.lc.ibps.bpmn.api.service.SignService;
import com.lc.ibps.bpmn.domain.BpmApprove;
import com.lc.ibps.bpmn.domain.BpmTask;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmApproveRepository;
import com.lc.ibps.bpmn.repository.BpmBusRelRepository;
import com.lc.ibps.bpmn.repository.BpmDefineJumpRangeRepository;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;
import com.lc.ibps.bpmn.repository.BpmExecRepository;
import com.lc.ibps.bpmn.repository.BpmInstAttachmentRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmOperLogRepository;
import com.lc.ibps.bpmn.repository.BpmTaskChangeRepository;
import com.lc.ibps.bpmn.repository.BpmTaskReminderRecRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.service.BpmCommonStatmentService;
import com.lc.ibps.bpmn.service.impl.BpmFlowPathServiceImpl;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.common.api.ISystemService;
import com.lc.ibps.file.server.api.IAttachmentService;
import com.lc.ibps.form.api.IBoInstanceService;
import com.lc.ibps.form.api.IFormRightsMgrService;
import com.lc.ibps.org.api.IPartyEmployeeService;
import com.lc.ibps.org.api.IPartyEntityService;
import com.lc.ibps.org.api.IPartyGroupService;
import com.lc.ibps.org.api.IPartyUserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Exposes task list, lookup, save, delete and page-entry endpoints. Every method catches any
 * exception and reports it in the result with the ERROR_BPMN_TASK code and text instead of
 * throwing, so callers must check the result state.
 */
@SuppressWarnings({ "rawtypes", "unused" })
@Api(tags = "流程任务", value = "流程任务控制类")
@Service
public class BpmTaskProvider extends GenericProvider implements IBpmTaskService,IBpmTaskMgrService {
	private static Logger logger = LoggerFactory.getLogger(BpmTaskProvider.class);

	// Defaults to true when the property is absent.
	@Value("${com.lc.ibps.bpm.select-or-free-path.user.calc.enabled:true}")
	private boolean pathUserCalcEnabled;

	// Collaborators are injected @Lazy, so Spring injects a proxy and resolves the real bean on
	// the first call through it.
	@Resource
	@Lazy
	private BpmTaskService bpmTaskService;
	@Resource
	@Lazy
	private BpmTaskRepository bpmTaskRepository;
	@Resource
	@Lazy
	private BpmTask bpmTaskDomain;
	@Resource
	@Lazy
	private BpmTaskChangeRepository bpmTaskChangeRepository;
	@Resource
	@Lazy
	private BpmTaskReminderRecRepository bpmTaskReminderRecRepository;
	@Resource
	@Lazy
	private BpmDefineRepository bpmDefineRepository;
	@Resource
	@Lazy
	private BpmApproveRepository bpmApproveRepository;
	@Resource
	@Lazy
	private BpmDefineJumpRangeRepository bpmDefineJumpRangeRepository;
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
	private NatTaskService natTaskService;
	@Resource
	@Lazy
	private SignService signService;
	@Resource
	@Lazy
	private BpmTaskManagerService bpmTaskManagerService;
	@Resource
	@Lazy
	private DiagramService diagramService;
	@Resource
	@Lazy
	private BpmApprovalService bpmApprovalService;
	@Resource
	@Lazy
	private BpmExecRepository bpmExecRepository;
	@Resource
	@Lazy
	private BpmIdentityExtractService bpmIdentityExtractService;
	@Resource
	@Lazy
	private BpmIdentityService bpmIdentityService;
	@Resource
	@Lazy
	private BpmCommonStatmentService bpmCommonStatmentService;
	@Resource
	@Lazy
	private BpmBusRelRepository bpmBusRelRepository;
	@Resource
	@Lazy
	private BpmInstRepository bpmProcInstRepository;
	@Autowired
	@Lazy
	private IFormRightsMgrService formRightsMgrService;
	@Autowired
	@Lazy
	protected IBoInstanceService boInstanceService;
	@Autowired
	@Lazy
	private IPartyUserService partyUserService;
	@Autowired
	@Lazy
	private IPartyEntityService partyEntityService;
	@Autowired
	@Lazy
	private IPartyGroupService partyGroupService;
	@Autowired
	@Lazy
	private IPartyEmployeeService partyEmployeeService;
	@Autowired
	@Lazy
	private BpmOperLogRepository bpmOperLogRepository;
	@Resource
	@Lazy
	private BpmFlowPathServiceImpl bpmFlowPathServiceImpl;
	@Resource
	@Lazy
	private IAttachmentService attachmentService;
	@Resource
	@Lazy
	private BpmInstAttachmentRepository bpmInstAttachmentRepository;
	@Autowired
	@Lazy
	private ISystemService systemService;
	@Resource
	@Lazy
	private BpmApprove bpmApproveDomain;
	@Value("${bpm.desktop.logic.switch.open:true}")
	private boolean logicSwitchEnabled;
	// Defaults to false, so jump-range handling is off unless the property turns it on.
	@Value("${bpm.jump-range.open:false}")
	private boolean jumpRangeEnabled;


	@ApiOperation(value = "流程任务列表(分页)", notes = "根据传入参数查询，并返回流程任务列表")
	@Override
	public APIResult<APIPageList<BpmTaskPo>> query(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody APIRequest request) {
		APIResult<APIPageList<BpmTaskPo>> result = new APIResult<APIPageList<BpmTaskPo>>();

		try {
			QueryFilter queryFilter = this.getQueryFilter(request);

			// A blank or absent "status" adds no filter. Any other value is passed on under the
			// different parameter name "tcStatus".
			String status=RequestUtil.getString(request,"status");
			if(StringUtil.isNotBlank(status)) {
				queryFilter.addParamsFilter("tcStatus", status);
			}
			User curUser = ContextUtil.getCurrentUser();
			// The for-update flag is set only around this one query call and removed before the
			// build step, so the internal build and later calls on the repository run without it.
			bpmTaskRepository.setForUpdate();
			// Super users are flagged to the repository alongside their user id, so the same
			// filter can return a wider list for them.
			List<BpmTaskPo> list = bpmTaskRepository.query(queryFilter, curUser.getUserId(), curUser.isSuper());
			bpmTaskRepository.removeForUpdate();
			// 构造内部信息
			bpmTaskRepository.setBuildInternal();
			bpmTaskRepository.buildInternal(list);
			bpmTaskRepository.removeBuildInternal();
			// The received-message step runs after the internal build. It takes the desktop logic
			// switch, which defaults to true when the property is unset.
			this.setBpmReceivedMessage(list, curUser.getUserId(), logicSwitchEnabled);
			APIPageList<BpmTaskPo> apiPageList = this.getAPIPageList(list);
			result.setData(apiPageList);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "查询", notes = "根据id查询")
	@Override
	public APIResult<BpmTaskPo> get(@ApiParam(name = "id", value = "查询id", required = true) @RequestParam(value = "id", required = true) String id) {
		APIResult<BpmTaskPo> result = new APIResult<BpmTaskPo>();
		try {
			BpmTaskPo bpmTask = null;
			// A blank id skips the lookup and returns a successful result with null data rather
			// than an error.
			if (StringUtil.isNotBlank(id)) {
				bpmTask = bpmTaskRepository.get(id);
			}
			result.setData(bpmTask);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}

		return result;
	}

	@ApiOperation(value = "保存【流程任务】信息", notes = "保存【流程任务】信息", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	@Override
	public APIResult<Void> save(@ApiParam(name = "bpmTaskPo", value = "保存的数据", required = true) @RequestBody BpmTaskPo bpmTaskPo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			bpmTaskDomain.save(bpmTaskPo);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.saveTask"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	// Shares the success message key with the single save, so callers cannot tell the two apart by
	// message.
	@ApiOperation(value = "保存【流程任务】信息", notes = "保存【流程任务】信息", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	@Override
	public APIResult<Void> saveBatch(@ApiParam(name = "bpmTaskPos", value = "保存的数据", required = true) @RequestBody List<BpmTaskPo> bpmTaskPos) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			bpmTaskDomain.saveBatch(bpmTaskPos);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.saveTask"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "删除", notes = "批量删除【流程任务】记录", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	@Override
	public APIResult<Void> remove(@ApiParam(name = "ids", value = "ids,多个逗号分隔", required = true) @RequestParam(name = "ids", required = true) String[] ids) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			bpmTaskDomain.deleteByIds(ids);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.remove"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "管理员处理任务页面", notes = "管理员处理任务页面")
	@Override
	public APIResult<Map<String, Object>> doNext(@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			String lockUser = bpmTaskRepository.isLock(taskId);
			// "0" is the fallback suspend state when no task matches the id. The lock user is
			// still looked up and returned in that case.
			String suspendState = "0";
			BpmTaskPo task = bpmTaskRepository.get(taskId);
			if (BeanUtils.isNotEmpty(task)) {
				suspendState = String.valueOf(task.getSuspendState());
			}
			Map<String, Object> doNextMap = Maps.newHashMap();
			doNextMap.put("lockUser", lockUser);
			doNextMap.put("suspendState", suspendState);
			doNextMap.put("taskId", taskId);
			// Only this entry value tells the admin page apart from the user page built by
			// toStart, which returns "dealt".
			doNextMap.put("actionEntry", "approval");
			result.setData(doNextMap);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "用户跳转到任务处理页面", notes = "用户跳转到任务处理页面")
	@Override
	public APIResult<Map<String, Object>> toStart(@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			String lockUser = bpmTaskRepository.isLock(taskId);
			String suspendState = "0";
			BpmTaskPo task = bpmTaskRepository.get(taskId);
			if (BeanUtils.isNotEmpty(task)) {
				suspendState = String.valueOf(task.getSuspendState());
			}
			Map<String, Object> toStartMap = Maps.newHashMap();
			toStartMap.put("lockUser", lockUser);
			toStartMap.put("suspendState", suspendState);
			toStartMap.put("taskId", taskId);
			// Same payload as doNext except for this entry value.
			toStartMap.put("actionEntry", "dealt");
			result.setData(toStartMap);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}
}
