/*
 * Serves process-task endpoints: listing and loading tasks, assembling a task page's form, data,
 * permissions, buttons and path flags, preparing dialog data for agree, reject, add-sign and end
 * actions, and submitting actions. Most submissions run getCmd or getCmdFromRequest to build an
 * IbpsTaskFinishCmd from request fields and the current user, then hand it to bpmTaskActionService
 * to finish directly or asynchronously. Most synchronous ones first pass the ids through a BpmUtil
 * validator that is released in finally. Failures become StateEnum codes in the returned
 * APIResult, chosen by exception type. Agree-dialog candidate users are computed on pooled threads
 * that reinstall the caller's context.
 */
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

import com.google.common.collect.Lists;
import com.lc.ibps.api.base.model.PartyEntity;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.api.form.vo.FormPermissionVo;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.vo.DataObjectVo;
import com.lc.ibps.base.core.entity.ResultMessage;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.base.core.exception.PermissionException;
import com.lc.ibps.base.core.monitor.StopWatchUtil;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.core.util.MapUtil;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.framework.executor.MultiTaskExecutor;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.persistence.entity.ContextModelVo;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.JumpType;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.constant.PrivilegeMode;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.api.constant.TaskActionType;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.api.exception.HandlingTaskException;
import com.lc.ibps.bpmn.api.exception.LockedTaskException;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.exception.SuspendException;
import com.lc.ibps.bpmn.api.model.def.BpmDefLayout;
import com.lc.ibps.bpmn.api.model.define.BpmDefineAttributes;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmVariableDefine;
import com.lc.ibps.bpmn.api.model.define.NodeAttributes;
import com.lc.ibps.bpmn.api.model.form.FormCategory;
import com.lc.ibps.bpmn.api.model.form.IFormModel;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.model.image.BpmProcessStatusColor;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.Button;
import com.lc.ibps.bpmn.api.model.node.CallActivityNodeDefine;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.IExtForm;
import com.lc.ibps.bpmn.api.model.node.ProcBoDefine;
import com.lc.ibps.bpmn.api.model.node.SignNodeDefine;
import com.lc.ibps.bpmn.api.model.node.SubProcNodeDefine;
import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;
import com.lc.ibps.bpmn.api.model.vo.QualifiedExecutor;
import com.lc.ibps.bpmn.builder.FmAttachmentTreeBuilder;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.core.model.var.BpmVariableDefine;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmApprovePo;
import com.lc.ibps.bpmn.persistence.entity.BpmBusRelPo;
import com.lc.ibps.bpmn.persistence.entity.BpmCommonStatmentPo;
import com.lc.ibps.bpmn.persistence.entity.BpmDefineJumpRangePo;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.entity.BpmExecPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstAttachmentPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskChangePo;
import com.lc.ibps.bpmn.persistence.model.DoAddSignTaskVo;
import com.lc.ibps.bpmn.persistence.model.FmAttachmentTreeVo;
import com.lc.ibps.bpmn.utils.BpmButtonUtil;
import com.lc.ibps.bpmn.utils.BpmCmdVariableUtil;
import com.lc.ibps.bpmn.utils.BpmExecUtil;
import com.lc.ibps.bpmn.utils.BpmIdentityUtil;
import com.lc.ibps.bpmn.utils.BpmPermissionUtil;
import com.lc.ibps.bpmn.utils.BpmUtil;
import com.lc.ibps.bpmn.utils.FlowStatusColorUtil;
import com.lc.ibps.bpmn.utils.MultiTaskExcutorUtil;
import com.lc.ibps.bpmn.utils.NotifyUtil;
import com.lc.ibps.bpmn.utils.PartyUtil;
import com.lc.ibps.bpmn.vo.BpmActionAbandonVo;
import com.lc.ibps.bpmn.vo.BpmActionAgreeBatchVo;
import com.lc.ibps.bpmn.vo.BpmActionAgreeFmVo;
import com.lc.ibps.bpmn.vo.BpmActionAgreeVo;
import com.lc.ibps.bpmn.vo.BpmActionInformUpdateAttaVo;
import com.lc.ibps.bpmn.vo.BpmActionOpposeBatchVo;
import com.lc.ibps.bpmn.vo.BpmActionOpposeVo;
import com.lc.ibps.bpmn.vo.BpmActionRejectPreviousVo;
import com.lc.ibps.bpmn.vo.BpmActionRejectStarterVo;
import com.lc.ibps.bpmn.vo.BpmActionRejectVo;
import com.lc.ibps.bpmn.vo.BpmActionRevokeVo;
import com.lc.ibps.bpmn.vo.BpmActionSaveFmVo;
import com.lc.ibps.bpmn.vo.BpmActionSaveVo;
import com.lc.ibps.bpmn.vo.BpmActionTriggerVo;
import com.lc.ibps.bpmn.vo.BpmTaskAgreeDataVo;
import com.lc.ibps.bpmn.vo.BpmUploadAttaVo;
import com.lc.ibps.bpmn.vo.EndProcessVo;
import com.lc.ibps.cloud.vo.IdKeyVo;
import com.lc.ibps.common.serv.persistence.entity.SystemPo;
import com.lc.ibps.org.party.persistence.entity.PartyEmployeePo;
import com.lc.ibps.org.party.persistence.entity.PartyEntityPo;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;
import com.lc.ibps.utils.BpmTaskUpdateExecutorsUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;
import javax.validation.Valid;
import org.slf4j.event.Level;
import org.springframework.data.util.Pair;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * One Spring bean serves both task interfaces. Its fields hold only injected collaborators and
 * configuration flags, so per-request data lives in locals, in the command being built, and in the
 * thread-bound ContextUtil and BpmnContextUtil contexts.
 */
@SuppressWarnings({ "rawtypes", "unused" })
@Api(tags = "流程任务", value = "流程任务控制类")
@Service
public class BpmTaskProvider extends GenericProvider implements IBpmTaskService,IBpmTaskMgrService {
	// Receives debug traces of the task ids being completed, and one error entry for each failed
	// parallel user calculation.
	private static Logger logger = LoggerFactory.getLogger(BpmTaskProvider.class);

	// When false, calcUsers skips every identity lookup and maps each path node to an empty user
	// list. The agree dialog then still lists the nodes but offers no candidates. Defaults to
	// true.
	@Value("${com.lc.ibps.bpm.select-or-free-path.user.calc.enabled:true}")
	private boolean pathUserCalcEnabled;

	// Every collaborator below is injected with @Lazy, so Spring hands over a proxy and resolves
	// the real bean on its first call rather than when this provider is built.
	@Resource
	@Lazy
	private BpmTaskService bpmTaskService;
	// Read side for tasks: single loads, lock lookups and paged queries come from here, and the
	// repeat-handling validators are built on this repository.
	@Resource
	@Lazy
	private BpmTaskRepository bpmTaskRepository;
	// Write side for tasks: save, batch save, delete, assign, lock and unlock all go through this
	// domain object.
	@Resource
	@Lazy
	private BpmTask bpmTaskDomain;
	// Task change records; a running change on a task makes isHiddenDelegate hide the delegate
	// option.
	@Resource
	@Lazy
	private BpmTaskChangeRepository bpmTaskChangeRepository;
	// Supplies per-instance reminder counts for one user when the task list is decorated.
	@Resource
	@Lazy
	private BpmTaskReminderRecRepository bpmTaskReminderRecRepository;
	// Definition records: call-activity target definitions for user calculation, and icon data for
	// the task list.
	@Resource
	@Lazy
	private BpmDefineRepository bpmDefineRepository;
	// Approval records: counts of reject-type actions per instance for the task list, and the
	// pending record that agreeFm copies when it does not transport.
	@Resource
	@Lazy
	private BpmApproveRepository bpmApproveRepository;
	// Per-node jump ranges, read only when jumpRangeEnabled is on, for free-jump targets and
	// reject targets.
	@Resource
	@Lazy
	private BpmDefineJumpRangeRepository bpmDefineJumpRangeRepository;
	// Instance service used to load instances by id or by engine instance id, and to suspend or
	// recover them singly or in batches.
	@Resource
	@Lazy
	private BpmProcInstService bpmInstService;
	// Form service: form model per node, form opinion settings, instance form data, and the form
	// options set on single-task commands.
	@Resource
	@Lazy
	private BpmFormService bpmFormService;
	// Loads an instance's business data object, used for buttons, sign privileges and setCmd.
	@Resource
	@Lazy
	private BpmBoService bpmBoService;
	// Reads parsed process definitions: single nodes, node lists, start and automatic nodes, node
	// names, and definition-level extensions.
	@Resource
	@Lazy
	private IBpmDefineReader bpmDefineReader;

	// Supplies the variable definitions declared on a node, which limit the variables a command
	// may carry.
	@Resource
	@Lazy
	private BpmDefineService bpmDefineService;
	// Executes built commands: finishTask and finishTasks for one or many tasks, their async
	// forms, and updateData for the FM save.
	@Resource
	@Lazy
	private BpmTaskActionService bpmTaskActionService;
	// Engine-level task access; only its task variables are read here, for the sign privilege
	// check.
	@Resource
	@Lazy
	private NatTaskService natTaskService;
	// Decides sign-task privileges and performs add-sign.
	@Resource
	@Lazy
	private SignService signService;
	// Ends processes by task ids, by business ids or by instance ids.
	@Resource
	@Lazy
	private BpmTaskManagerService bpmTaskManagerService;
	// Builds the diagram layout of a task for the flow image.
	@Resource
	@Lazy
	private DiagramService diagramService;
	// Supplies a node's approval data and fills in approver names.
	@Resource
	@Lazy
	private BpmApprovalService bpmApprovalService;
	// Execution records; agreeData and agreeDataFm read a task's preset target node from here.
	@Resource
	@Lazy
	private BpmExecRepository bpmExecRepository;
	// Turns resolved identities into the user maps that calcUsers stores per node.
	@Resource
	@Lazy
	private BpmIdentityExtractService bpmIdentityExtractService;
	// Builds an instance's variable map and resolves candidate identities for a node from it.
	@Resource
	@Lazy
	private BpmIdentityService bpmIdentityService;
	// Default common opinion text per action and user, returned for dialogs to pre-fill.
	@Resource
	@Lazy
	private BpmCommonStatmentService bpmCommonStatmentService;
	// Business-key links of an instance; setCmd takes the first link's key for instance-style
	// saves.
	@Resource
	@Lazy
	private BpmBusRelRepository bpmBusRelRepository;
	// Instance records: parent lookups for form rights, top-instance resolution, batch loads for
	// list decoration, and lookups by business key or by system alias and business form.
	@Resource
	@Lazy
	private BpmInstRepository bpmProcInstRepository;
	// This and the party services below answer with APIResult; callers test isSuccess and pass the
	// state and cause on instead of catching exceptions.
	@Autowired
	@Lazy
	private IFormRightsMgrService formRightsMgrService;
	// Creates a fresh data object from submitted JSON, or merges new data into an existing one,
	// for setCmd.
	@Autowired
	@Lazy
	protected IBoInstanceService boInstanceService;
	// Resolves a lock holder's user record so lock and unlock messages can name that user.
	@Autowired
	@Lazy
	private IPartyUserService partyUserService;
	// Finds the party entities of an account or user, which become the group ids used for buttons,
	// sign privileges and task queries.
	@Autowired
	@Lazy
	private IPartyEntityService partyEntityService;
	@Autowired
	@Lazy
	private IPartyGroupService partyGroupService;
	// Supplies employee records by id, whose photo becomes the instance creator's avatar in the
	// task list.
	@Autowired
	@Lazy
	private IPartyEmployeeService partyEmployeeService;
	// Operation log; supplies per-instance counts of suspend operations for the task list.
	@Autowired
	@Lazy
	private BpmOperLogRepository bpmOperLogRepository;
	// Computes the next-step paths that agreeDataFm returns.
	@Resource
	@Lazy
	private BpmFlowPathServiceImpl bpmFlowPathServiceImpl;
	// Resolves attachment ids to file details; getFormDataFm uses it to name the authorization
	// file (sqwjId) of pdf-displayed instances.
	@Resource
	@Lazy
	private IAttachmentService attachmentService;
	// Attachment rows of an instance, turned into a tree for mobile callers of getFormDataFm.
	@Resource
	@Lazy
	private BpmInstAttachmentRepository bpmInstAttachmentRepository;
	// Looks up system configuration by the instance's system alias for mobile callers.
	@Autowired
	@Lazy
	private ISystemService systemService;
	// Creates the approval record written by agreeFm when the action is not transported to the
	// engine.
	@Resource
	@Lazy
	private BpmApprove bpmApproveDomain;
	// Passed to setBpmReceivedMessage: when true a task shows only the first of the reminder,
	// reject and suspend counts that applies; when false every count that applies is set. Defaults
	// to true.
	@Value("${bpm.desktop.logic.switch.open:true}")
	private boolean logicSwitchEnabled;
	// When true, select paths keep split gateways and enter sub-processes, free-jump and reject
	// targets are limited by the node's configured ranges, and a missing range record blocks
	// rejecting. Defaults to false.
	@Value("${bpm.jump-range.open:false}")
	private boolean jumpRangeEnabled;


	// Lists tasks for the current user with the paging and filters of the request, then fills
	// internal details and list decorations before wrapping the page.
	@ApiOperation(value = "流程任务列表(分页)", notes = "根据传入参数查询，并返回流程任务列表")
	@Override
	public APIResult<APIPageList<BpmTaskPo>> query(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody APIRequest request) {
		APIResult<APIPageList<BpmTaskPo>> result = new APIResult<APIPageList<BpmTaskPo>>();

		try {
			QueryFilter queryFilter = this.getQueryFilter(request);

			String status=RequestUtil.getString(request,"status");
			// A non-blank status is handed to the repository as the tcStatus parameter; without it
			// no status filter is added.
			if(StringUtil.isNotBlank(status)) {
				queryFilter.addParamsFilter("tcStatus", status);
			}
			User curUser = ContextUtil.getCurrentUser();
			// The repository's update mode is switched on only around this query, and its
			// build-internal mode only around buildInternal, so each switch covers exactly one
			// call.
			bpmTaskRepository.setForUpdate();
			List<BpmTaskPo> list = bpmTaskRepository.query(queryFilter, curUser.getUserId(), curUser.isSuper());
			bpmTaskRepository.removeForUpdate();
			// 构造内部信息
			bpmTaskRepository.setBuildInternal();
			bpmTaskRepository.buildInternal(list);
			bpmTaskRepository.removeBuildInternal();
			// Adds creator, avatar, icon, and reminder, reject and suspend counts to the listed
			// tasks in place, with logicSwitchEnabled deciding which counts appear.
			this.setBpmReceivedMessage(list, curUser.getUserId(), logicSwitchEnabled);
			APIPageList<BpmTaskPo> apiPageList = this.getAPIPageList(list);
			result.setData(apiPageList);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	// Loads a task by id; a blank id gives a successful result with null data rather than an
	// error.
	@ApiOperation(value = "查询", notes = "根据id查询")
	@Override
	public APIResult<BpmTaskPo> get(@ApiParam(name = "id", value = "查询id", required = true) @RequestParam(value = "id", required = true) String id) {
		APIResult<BpmTaskPo> result = new APIResult<BpmTaskPo>();
		try {
			BpmTaskPo bpmTask = null;
			if (StringUtil.isNotBlank(id)) {
				bpmTask = bpmTaskRepository.get(id);
			}
			result.setData(bpmTask);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}

		return result;
	}

	// Saves one task through the domain object; on success the result carries only a localized
	// message.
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

	// Batch form of save, delegated in one call to saveBatch.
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

	// Deletes all given ids in one domain call; Spring fills the array from a comma-separated ids
	// parameter.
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

	// Admin entry to a task page: returns lock holder, suspend state and task id with actionEntry
	// "approval", the value the form loaders test before filtering buttons by authorization.
	@ApiOperation(value = "管理员处理任务页面", notes = "管理员处理任务页面")
	@Override
	public APIResult<Map<String, Object>> doNext(@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			// The lock holder is read before the task itself and returned as the repository gives
			// it.
			String lockUser = bpmTaskRepository.isLock(taskId);
			// ACTIVE ("0") is the fallback suspend state when no task matches the id. The lock user is
			// still looked up and returned in that case.
			String suspendState = BpmTaskPo.ACTIVE;
			BpmTaskPo task = bpmTaskRepository.get(taskId);
			if (BeanUtils.isNotEmpty(task)) {
				suspendState = String.valueOf(task.getSuspendState());
			}
			Map<String, Object> doNextMap = Maps.newHashMap();
			doNextMap.put("lockUser", lockUser);
			doNextMap.put("suspendState", suspendState);
			doNextMap.put("taskId", taskId);
			doNextMap.put("actionEntry", "approval");
			result.setData(doNextMap);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	// User entry to a task page; identical to doNext except that actionEntry is "dealt", which the
	// form loaders do not match, so buttons skip the authorization filter.
	@ApiOperation(value = "用户跳转到任务处理页面", notes = "用户跳转到任务处理页面")
	@Override
	public APIResult<Map<String, Object>> toStart(@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			String lockUser = bpmTaskRepository.isLock(taskId);
			String suspendState = BpmTaskPo.ACTIVE;
			BpmTaskPo task = bpmTaskRepository.get(taskId);
			if (BeanUtils.isNotEmpty(task)) {
				suspendState = String.valueOf(task.getSuspendState());
			}
			Map<String, Object> toStartMap = Maps.newHashMap();
			toStartMap.put("lockUser", lockUser);
			toStartMap.put("suspendState", suspendState);
			toStartMap.put("taskId", taskId);
			toStartMap.put("actionEntry", "dealt");
			result.setData(toStartMap);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

    /**
     * 获取任务的详情
     *
     */
    @Override
	@ApiOperation(value = "获取任务的详情", notes = "获取任务的详情")
	public APIResult<Map<String, Object>> getFormData(
			@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId,
    		@ApiParam(name = "actionEntry", value = "审批动作", required = false) @RequestParam(name = "actionEntry", required = false) String actionEntry){
    	// Builds the task page model: the map gets formModel, boData, version, permissions,
    	// formModelType and buttons, plus an attributes map with node, path and display flags.
    	// Failures of the task, rights or group lookups return early with their own state.
    	APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
    	User curUser = ContextUtil.getCurrentUser();    	
    	Map<String,Object> map = Maps.newHashMap();
        DataObjectModel dataObject = null;
        IFormModel formModel = null;
        String permissions = "";
        List<Button> buttons = null;
        
        // Each phase is timed under a fresh unique id, so concurrent requests keep separate
        // stopwatches; every stopAndStartNewLocal closes the previous phase and names the next,
        // and finally prints them all.
        String localId = UniqueIdUtil.getId();
    	String step = "task.getFormData";
        StopWatchUtil.initAndStartLocal(localId, Level.DEBUG, step, "bpmTaskRepository.get");
        try {
	    	BpmTaskPo task = bpmTaskRepository.get(taskId);
	    	// A missing task returns ERROR_BPMN_NO_TASK with the id formatted into the localized
	    	// state text; the finally block still prints the timings.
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
			// Instance, form model and business data are loaded in this order because the form
			// lookup takes the instance and the data is read from it.
			IBpmProcInst bpmProcessInstance = bpmInstService.getProcInst(procInstId);
			StopWatchUtil.stopAndStartNewLocal(localId, step, "bpmFormService.getByDefId");
			formModel = bpmFormService.getByDefId(defId, nodeId, bpmProcessInstance);
			StopWatchUtil.stopAndStartNewLocal(localId, step, "bpmBoService.getDataObjectModelByInst");
	        dataObject = bpmBoService.getDataObjectModelByInst(bpmProcessInstance);
	        // Only inner forms carry field rights: the rights map gets the flow key and node id,
	        // plus parentFlowKey when the instance has a parent.
	        if (BeanUtils.isNotEmpty(formModel) && FormCategory.INNER.equals(formModel.getType())) {
	            Map<String,String> rightsMap = new HashMap<String,String>();
	            rightsMap.put("flowKey", bpmProcessInstance.getProcDefKey());
	            rightsMap.put("nodeId", nodeId);
	            // Any parent instance id other than "0" makes the parent record load, and its
	            // definition key becomes parentFlowKey.
	            if(!("0".equals(bpmProcessInstance.getParentInstId()))) {
	                BpmInstPo pInstPo =  bpmProcInstRepository.get(bpmProcessInstance.getParentInstId());
	                rightsMap.put("parentFlowKey", pInstPo.getProcDefKey());
	            }
	            StopWatchUtil.stopAndStartNewLocal(localId, step, "formRightsMgrService.getPermission2");
	            APIResult<String> permissionsResult = formRightsMgrService.getPermission2(new FormPermissionVo(formModel.getFormSource(),ContextUtil.getCurrentUserId(),formModel.getKey(),rightsMap));
	            // A failed rights lookup returns at once with the service's state and cause and no
	            // data.
	            if(!permissionsResult.isSuccess()){
	        		result.setState(permissionsResult.getState());
	        		result.setCause(permissionsResult.getCause());
	                return result;
	            }
	            permissions = permissionsResult.getData();
	        }
        
	        map.put("formModel", formModel);
	        // Without a data object, boData is null and version is 0.
	        map.put("boData", BeanUtils.isNotEmpty(dataObject) ? dataObject.getData() : null);
	        map.put("version", BeanUtils.isNotEmpty(dataObject) ? dataObject.getVersion() : 0);
	        map.put("permissions", permissions);

	        Map<String, Object> attributes = Maps.newHashMap();


	        StopWatchUtil.stopAndStartNewLocal(localId, step, "bpmDefineReader.getNode");
	        IBpmNodeDefine taskNodeDef = BeanUtils.copy(bpmDefineReader.getNode(defId, nodeId));

	        List<PartyEntity> groups = new ArrayList<>();
	        StopWatchUtil.stopAndStartNewLocal(localId, step, "partyEntityService.findByAccount");
	        // The current user's party entities become group ids, which the button builder uses
	        // together with user, data, task and node.
	        APIResult<List<PartyEntityPo>> entitysResult = partyEntityService.findByAccount(curUser.getAccount());
	        // A failed entity lookup ends the request with that service's state and cause.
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
	        // Buttons are built only when a form model exists; without one the buttons entry stays
	        // null.
	        if (BeanUtils.isNotEmpty(formModel)) {
	        	buttons = BpmButtonUtil.getButton(curUser, dataObject, task, taskNodeDef, gids);
	            // 从审批入口进入时按授权过滤按钮
	            if("approval".equals(actionEntry)) {
	            	StopWatchUtil.stopAndStartNewLocal(localId, step, "BpmButtonUtil.authDefFilterButton");
	            	// Entry from doNext (actionEntry "approval") strips buttons that the task's
	            	// authorization does not grant.
	            	BpmButtonUtil.authDefFilterButton(buttons, task);
	            }
	            map.put("formModelType", formModel.getType().value());
	            // With no form, the instance buttons replace the node buttons and formModel is set
	            // to null; the map already holds the model, but the opinion and form data steps
	            // below see null.
	            if (FormCategory.NONE.equals(formModel.getType())) {
	            	buttons = BpmButtonUtil.getInstButton(bpmProcessInstance, false);
	                formModel = null;
	            }
	        }

			// Upload buttons are removed unless the node's uploadFileOrNot holds something other
			// than blank or "N"; for example "Y" keeps them.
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
	         
			// The four flags keep their false defaults when the node has no local properties.
			if (taskNodeDef != null) {
				StopWatchUtil.stopAndStartNewLocal(localId, step, "handlerSelectOutgoingNodes");
				NodeAttributes nodeAttributes = taskNodeDef.getLocalProperties();
				isHideOpinion = BeanUtils.isNotEmpty(nodeAttributes) ? nodeAttributes.isHideOpinion() : isHideOpinion;
				isHidePath = BeanUtils.isNotEmpty(nodeAttributes) ? nodeAttributes.isHidePath() : isHidePath;
				// isCommonJumpType is true only when the jump type equals "common" exactly; a
				// combined value such as "common,select" gives false, unlike the substring tests
				// in agreeData.
				isCommonJumpType = BeanUtils.isNotEmpty(nodeAttributes) ? nodeAttributes.getJumpType().equals("common") : isCommonJumpType;
				List<IBpmNodeDefine> outcomeNodes = taskNodeDef.getOutgoingNodeList();
				// Gateways are flattened to their real successors and END nodes dropped; isEnd is
				// true when nothing is left. Example: a gateway leading to [A, end] leaves [A], so
				// isEnd is false; a lone end leaves [] and isEnd is true.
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
	        // Form opinion settings are merged into attributes only for a form that declares
	        // opinions.
	        if (BeanUtils.isNotEmpty(formModel) && formModel.hasFormOpinion()) {
	            // 获取表单配置的审批概要设置。
	        	StopWatchUtil.stopAndStartNewLocal(localId, step, "bpmFormService.getFormOpinion");
	            Map<String, Object> formOpinionMap = bpmFormService.getFormOpinion(defId, procInstId,
	                    curUser.getUserId());
	            attributes.putAll(formOpinionMap);
	        }

			/*获取表单实例数据*/
			StopWatchUtil.stopAndStartNewLocal(localId, step, "bpmFormService.getFormInstData");
	        // The form service writes instance form data into attributes itself; the form's own
	        // data config is passed when a model is present, else null.
	        bpmFormService.getFormInstData(defId, procInstId, curUser.getUserId(), BeanUtils.isNotEmpty(formModel) ? formModel.getFormData() : null,
	                attributes);
			
	        attributes.put("nodeId", nodeId);
	        attributes.put("proInstId", procInstId);
	        attributes.put("isHideOpinion", isHideOpinion); // 是否隐藏审批意见
	        attributes.put("isHidePath", isHidePath); // 隐藏审批概要中显示路径
	        attributes.put("isCommonJumpType", isCommonJumpType); // 跳转类型是否为普通跳转
	        // True when the definition forbids transfer or the task has a running change record.
	        attributes.put("isHiddenDelegate", isHiddenDelegate(task));  // 是否隐藏代理
	        attributes.put("isEnd", isEnd);
			// Suspend state and the instance's display settings are appended last so the page can
			// decide how to render the form.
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

	@Override
	@ApiOperation(value = "获取任务的详情-FM", notes = "获取任务的详情-FM")
	public APIResult<Map<String, Object>> getFormDataFm(
			@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId,
			@ApiParam(name = "actionEntry", value = "审批动作", required = false) @RequestParam(name = "actionEntry", required = false) String actionEntry,
			@ApiParam(name = "isMobile", value = "是否移动端请求", required = false) @RequestParam(name = "isMobile", required = false, defaultValue="false") Boolean isMobile) {
		
		// FM variant of getFormData that branches on the instance's display form type: blank or
		// "normal" loads form, data and rights; anything but "url" builds buttons, path flags and
		// form data; "pdf" keeps the authorization-file download button and adds its file name.
		// Mobile callers also get the task, attachment tree and system, and the display settings
		// are added for every type.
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
			// The task is read with the repository's update mode on, switched off right after the
			// read.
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
			// Only a blank or "normal" display type loads form model and business data; other
			// types leave formModel, boData, version and permissions out of the map.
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
					if (!"0".equals(bpmProcessInstance.getParentInstId())) {
						BpmInstPo pInstPo = bpmProcInstRepository.get(bpmProcessInstance.getParentInstId());
						rightsMap.put("parentFlowKey", pInstPo.getProcDefKey());
					}
					StopWatchUtil.stopAndStartNewLocal(localId,step,"formRightsMgrService.getPermission2");
					APIResult<String> permissionsResult = formRightsMgrService.getPermission2(new FormPermissionVo(formModel.getFormSource(), ContextUtil.getCurrentUserId(), formModel.getKey(), rightsMap));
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
			// A "url" display type skips buttons, path flags and form data entirely, so attributes
			// get only the display fields added at the end.
			if (!"url".equalsIgnoreCase(bpmProcessInstance.getDisplayFormType())) {
				// Task节点
				StopWatchUtil.stopAndStartNewLocal(localId,step,"bpmDefineReader.getNode");
				IBpmNodeDefine taskNodeDef = BeanUtils.copy(bpmDefineReader.getNode(defId, nodeId));

				// 待办任务的按钮权限过滤
				List<PartyEntity> groups = new ArrayList<PartyEntity>();
				StopWatchUtil.stopAndStartNewLocal(localId,step,"partyEntityService.findByAccount");
				// A failed entity lookup ends the request with that service's state and cause, as
				// in getFormData.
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
				// Unlike getFormData, buttons are built even when no form model exists.
				buttons = BpmButtonUtil.getButton(curUser, dataObject, task, taskNodeDef, gids);
				
				// 从审批列表进入时按授权过滤按钮
				if ("approval".equals(actionEntry)) {
					StopWatchUtil.stopAndStartNewLocal(localId,step,"BpmButtonUtil.authDefFilterButton");
					BpmButtonUtil.authDefFilterButton(buttons, task);
				}

				if (BeanUtils.isNotEmpty(formModel)) {
					map.put("formModelType", formModel.getType().value());
					if (FormCategory.NONE.equals(formModel.getType())) {
						// 非表单模式使用实例默认按钮
						buttons = BpmButtonUtil.getInstButton(bpmProcessInstance, false);
						formModel = null;
					}
				}

				// 上传按钮过滤
				NodeAttributes properties = taskNodeDef.getLocalProperties();
				if (BeanUtils.isNotEmpty(buttons) && (StringUtil.isBlank(properties.getUploadFileOrNot()) || "N".equals(properties.getUploadFileOrNot()))) {
					Iterator<Button> it = buttons.iterator();
					while (it.hasNext()) {
						Button btn = it.next();
						if ("uploadAtta".equalsIgnoreCase(btn.getAlias())) {
							it.remove();
						}
					}
				}
				
				// The authorization-file download button is kept only for "pdf" display; every
				// other type removes it.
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
				
				// Same path flags as getFormData: the defaults stay false without node properties.
				boolean isHideOpinion = false;
				boolean isHidePath = false;
				boolean isCommonJumpType = false;
				boolean isEnd = false;
				if (taskNodeDef != null) {
					StopWatchUtil.stopAndStartNewLocal(localId,step,"handlerSelectOutgoingNodes");	
					NodeAttributes nodeAttributes = taskNodeDef.getLocalProperties();
					isHideOpinion = BeanUtils.isNotEmpty(nodeAttributes) ? nodeAttributes.isHideOpinion() : isHideOpinion;
					isHidePath = BeanUtils.isNotEmpty(nodeAttributes) ? nodeAttributes.isHidePath() : isHidePath;
					isCommonJumpType = BeanUtils.isNotEmpty(nodeAttributes)? nodeAttributes.getJumpType().equals("common") : isCommonJumpType;
					
					List<IBpmNodeDefine> outcomeNodes = taskNodeDef.getOutgoingNodeList();
					
					List<IBpmNodeDefine> handlerSelectOutcomeNodes = this.handlerSelectOutgoingNodes(outcomeNodes);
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
				
				// For pdf display the authorization file id is resolved through the attachment
				// service; its fileName becomes sqwjName, and a failed or empty lookup simply
				// leaves sqwjName out.
				if ("pdf".equalsIgnoreCase(bpmProcessInstance.getDisplayFormType())) {
					
					List<String> ids = Lists.newArrayList(); 
					ids.add(bpmProcessInstance.getSqwjId());
					IdKeyVo idKeyVo = new IdKeyVo(ids);		// 参数
					
					APIResult<Map<String,Map<String,String>>> attachResult = attachmentService.transfer(idKeyVo);
					
					if (attachResult.isSuccess() && BeanUtils.isNotEmpty(attachResult.getData())) {
						Map<String,Map<String,String>> dataMap = attachResult.getData();
						
						// The transfer result maps each requested id to its field map, so the
						// entry is read back under the same sqwjId.
						Map<String,String> attaMap = dataMap.get(bpmProcessInstance.getSqwjId());
						
						attributes.put("sqwjName", attaMap.get("fileName"));		// 授权委托文件名称
					}	
				}
				
				// isMobile defaults to false, and the null check also covers callers that bypass
				// that default.
				if (isMobile != null && isMobile) {
					
					// For mobile pdf display the instance's display, authorization-file and
					// business fields are copied onto the task object, which is then returned in
					// attributes.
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
					
					// Mobile callers get the instance's attachments as a tree built for mobile.
					List<BpmInstAttachmentPo>  list = bpmInstAttachmentRepository.findTreeData(bpmProcessInstance.getId());
					List<FmAttachmentTreeVo>  treeList = FmAttachmentTreeBuilder.buildMobile(list);
					
					attributes.put("attachments", treeList);		// 附件树
					
					SystemPo system = null;
					
					// system stays null when the lookup by the instance's system alias does not
					// succeed.
					APIResult<SystemPo> systemResult = systemService.getByAlias(bpmProcessInstance.getSysAlias());
					if (systemResult.isSuccess() && BeanUtils.isNotEmpty(systemResult)) {
						system = systemResult.getData();
					}
					
					attributes.put("system", system);		// 系统配置信息
				}
			}
			
			// These display fields are added for every display type, "url" included.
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
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		} finally {
			StopWatchUtil.stopAndPrintLocal(localId,step);
		}

		return result;
	
	}

	@Override
	@Signature
	@ApiOperation(value="处理任务(批量)", notes="处理任务(批量)",hidden=true,extensions={@Extension(properties ={@ExtensionProperty(name="submitCtrl", value="Y")})})
	public APIResult<Void> completeBatch(@ApiParam(name="request",value="传入查询请求json字符串",required=true) @RequestBody(required=true) APIRequest request) {
		// Completes several tasks from a raw request: builds the batch command, runs the
		// repeat-handling check on each id, then finishes all of them in one call; each failure
		// kind maps to its own StateEnum code.
		APIResult<Void> result = new APIResult<Void>();
		
		String taskIds = RequestUtil.getString(request, "taskIds");
		if(logger.isDebugEnabled()){
			logger.debug("completeBatch:{}",taskIds);
		}
		// validator stays null if command building fails, and processAfterInvoke in finally is
		// then called with null.
		IHandlerValidator<UniqueHandlerValidation> validator=null;
		try {
			IbpsTaskFinishCmd cmd = getCmdFromRequestForBatch(request);
			validator = BpmUtil.validationForBatch(bpmTaskRepository);
			// The command's ids are split on commas so each one is checked; taskIds defaults to ""
			// in the builder, so split never sees null.
			BpmUtil.validation(validator, cmd.getTaskIds().split(","));
			bpmTaskActionService.finishTasks(cmd);
			
			// The agree message takes one argument, filled with an empty string here.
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
			HandlerValidationUtil.processAfterInvoke(validator);
		}	
		

		return result;
	}

	@ApiOperation(value = "异步处理任务(批量)", notes = "异步处理任务(批量)", hidden = true, extensions = @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }))
	@Signature
	@Override
	public APIResult<Void> completeBatchAsync(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		// Asynchronous batch completion: same command as completeBatch, but without the
		// repeat-handling check, and every failure is reported as the generic task error.
		APIResult<Void> result = new APIResult<Void>();
		String taskIds = RequestUtil.getString(request, "taskIds");
		if (logger.isDebugEnabled()) {
			logger.debug("completeBatch:{}", taskIds);
		}
		try {
			IbpsTaskFinishCmd cmd = getCmdFromRequestForBatch(request);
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
		// Completes one task from a raw request: builds the command, checks the task id with the
		// count validator, then finishes it; each exception kind maps to its own state, and
		// finally releases the validator.
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		try {
			IbpsTaskFinishCmd cmd = getCmdFromRequest(request);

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
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}

	@ApiOperation(value = "异步处理任务", notes = "异步处理任务", hidden = true, extensions = @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }))
	@Signature
	@Override
	public APIResult<Void> completeAsync(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		// Hands the single-task command to the async finisher without the count check; any failure
		// becomes the generic task error and success reports the submit message.
		APIResult<Void> result = new APIResult<Void>();
		try {
			IbpsTaskFinishCmd cmd = getCmdFromRequest(request);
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

	// Builds a command for several comma-separated task ids from raw request fields. Unlike
	// getCmdFromRequest it sets no version, alias, trigger settings, variables, data mode or
	// business key, and it stores node users only under bpm_node_users_.
	private IbpsTaskFinishCmd getCmdFromRequestForBatch(APIRequest request) {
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
			// Only the first nodeUsers entry decides jump type and destination; an entry without
			// executors is rejected even for an automatic node, since the batch builder does no
			// automatic-node check.
			List<Map> nodeUserList = JacksonUtil.getDTOList(nodeUsers, Map.class);
			if (BeanUtils.isNotEmpty(nodeUserList)) {
				Object jt = nodeUserList.get(0).get("jumpType");
				Object nid = nodeUserList.get(0).get("nodeId");
				// A missing jumpType becomes "", which fails both the select and free tests below,
				// so no destination is set from nodeUsers.
				jumpType = jt == null ? "" : jt.toString();
				destination = nid == null ? "" : nid.toString();
				Object executors = nodeUserList.get(0).get("executors");
				if (BeanUtils.isEmpty(executors)) {
					throw new BaseException(StateEnum.ERROR_BPMN_TASK_NO_USER.getCode(), StateEnum.ERROR_BPMN_TASK_NO_USER.getText(), new Object[]{});
				}
			}
		}

		IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();

		User curUser = ContextUtil.getCurrentUser();

		// A missing login user stops the build with ILLEGAL_ACCOUNT_USER_LOGIN_INFORMATION_IS_LOST
		// before any field is set on the command.
		if (null == curUser) {
			throw new BaseException(StateEnum.ILLEGAL_ACCOUNT_USER_LOGIN_INFORMATION_IS_LOST.getCode(), StateEnum.ILLEGAL_ACCOUNT_USER_LOGIN_INFORMATION_IS_LOST.getText(), new Object[]{});
		}
		// The operator's IP is taken from the current servlet request.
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

		// For a reject, the separate destination field overrides any destination chosen from
		// nodeUsers, but only when it is non-blank.
		if (ActionType.REJECT.getKey().equals(actionName)) {
			// 获取退回到的节点Id
			destination = RequestUtil.getString(request, "destination");
			if (StringUtil.isNotBlank(destination)) {
				cmd.setDestination(destination);
			}
			
		}

		// Only the exact string "true" turns on direct handling, passed on as signDirect "1".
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
		// Builds a single-task command from raw request fields, then loads the task to set data
		// mode, form options, node variables and business key. Unlike the batch builder it keeps
		// version, alias and trigger settings, and lets an automatic destination node go without
		// executors.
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
				jumpType = jt == null ? "" : jt.toString();
				destination = nid == null ? "" : nid.toString();
				Object executors = nodeUserList.get(0).get("executors");

				// An entry with no executors is accepted only when its nodeId names an automatic
				// node of this task's definition.
				boolean isAutomaticNode = isAutomaticNode(taskId, destination);

				if (BeanUtils.isEmpty(executors) && !isAutomaticNode) {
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
			// Node users are stored under both sec_bpm_node_users_ and bpm_node_users_; trigger
			// users below follow the same pairing.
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

		// The task is looked up only after the command is filled, so a missing task fails with
		// NoTaskException carrying the id.
		BpmTaskPo po = bpmTaskRepository.getTaskId(taskId);
        if (BeanUtils.isEmpty(po)) {
            throw new NoTaskException(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.getCmd.noTask", new Object[]{taskId}));
        }

		// The instance is found through the task's engine instance id; its business key goes on
		// the command at the end.
		IBpmProcInst bpmInst = bpmInstService.getProcInstByBpmnInst(po.getBpmnInstId());

		// 表单数据处理
        if (StringUtil.isNotBlank(busData)) {
        	IBpmProcDefine<BpmProcExtendDefine> bpmProcessDef = bpmDefineReader.getBpmProcDefine(po.getProcDefId());

            BpmProcExtendDefine bpmProcExtendDefine = bpmProcessDef.getBpmProcExtendDefine();
            // 数据保存方式
        	String dataSaveMode = "table";
        	// 流程的全局表单
        	IExtForm globalForm = bpmProcExtendDefine.getGlobalForm();
        	
        	// The global form comes from this definition or else from the parent instance; with
        	// neither, the build fails with ERROR_BPMN_FORM_CONFIGURATION.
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
        	// busData stripped by handOpinion wins; the raw request data is used only when
        	// handOpinion set none.
        	cmd.setBusData(cmd.getBusData() != null ? cmd.getBusData() : busData);
        }
        
        // Node variables come from the request's vars JSON, limited to those the node defines.
        Map<String,Object> vars= getTaskVars(po.getProcDefId(), po.getNodeId(), request);
        cmd.setVariables(vars);
        cmd.setBusinessKey(bpmInst.getBizKey());

		return cmd;
	}

	// 只获取节点上定义到的
	private Map<String,Object> getTaskVars(String procDefId,String nodeId,APIRequest request){
		// Returns only variables the node defines, read from the request's vars JSON and converted
		// by each definition's data type; a node without definitions returns an empty map without
		// parsing vars. Example: a numeric definition amount and vars {"amount":"12","x":"y"} give
		// amount converted from 12, with x ignored.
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
			// Each requested value is cast to String, so values must arrive as JSON strings; blank
			// ones are skipped and that variable stays unset.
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
		// Pulls an opinion out of form data: the __form_opinion object maps opinion field names to
		// text, and the first entry with non-blank text sets the opinion identity and approval
		// opinion. Example: {"a":1,"__form_opinion":{"op1":"","op2":"OK"}} gives identity op2,
		// opinion OK and busData {"a":1}.
		if (StringUtil.isEmpty(data)) {
			return;
		}
		String opinion = "";
		Map<String, Object> dataMap = JacksonUtil.toMap(data);
		// Without the marker key nothing changes, and the command's busData stays unset for the
		// caller to fill.
		if (!dataMap.containsKey("__form_opinion")) {
			return;
		}
		Map<String, Object> opinionJson = (Map) MapUtil.get(dataMap, "__form_opinion", null,null);
		String opinionName = "";
		// The parsed map's iteration order decides which field wins when several have text; when
		// none has, the earlier plain opinion stays.
		for (Map.Entry<String, Object> entry : opinionJson.entrySet()) {
			opinionName = entry.getKey();
			opinion = MapUtil.getString(opinionJson, opinionName);
			if (StringUtil.isNotBlank(opinion)) {
				cmd.setOpinionIdentity(opinionName);
				cmd.setApprovalOpinion(opinion);
				break;
			}
		}
		// The marker is removed in every case that reaches this line, so the stripped JSON
		// replaces the data even when no opinion was taken.
		dataMap.remove("__form_opinion");
		data = JacksonUtil.toJsonString(dataMap);
		cmd.setBusData(data);
	}

	// Dialog data for a batch of tasks. Unlike toAgree, no task is loaded or checked.
	@Override
	@ApiOperation(value = "任务办理", notes = "任务办理(同意)(批量)")
	public APIResult<Map<String, Object>> toAgreeDialog(@ApiParam(name = "taskIds", value = "任务taskId", required = true) @RequestParam(name = "taskIds", required = true) String taskId,
			@ApiParam(name = "actionName", value = "actionName", required = true) @RequestParam(name = "actionName", required = true) String actionName) {

		// Returns the ids, action name and the user's default opinion for that action; taskIds may
		// be a comma-separated list and is passed through unchanged.
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			Map<String, Object> toAgreeDialogMap = Maps.newHashMap();
			toAgreeDialogMap.put("taskId", taskId);
			toAgreeDialogMap.put("actionName", actionName);
			BpmCommonStatmentPo defaultCommonStatment = bpmCommonStatmentService.getDefault(actionName, ContextUtil.getCurrentUserId());
			toAgreeDialogMap.put("defaultCommonStatment", defaultCommonStatment);

			result.setData(toAgreeDialogMap);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);

		}
		return result;
	}

	@Override
	@ApiOperation(value = "任务办理", notes = "任务办理(同意、反对、弃权)")
	public APIResult<Map<String, Object>> toAgree(@ApiParam(name = "taskIds", value = "任务taskId", required = true) @RequestParam(name = "taskIds", required = true) String taskId,
			@ApiParam(name = "actionName", value = "actionName", required = true) @RequestParam(name = "actionName", required = true) String actionName) {

		// Prepares the single-task action dialog: checks that the task exists and the user may
		// perform the action, marks direct handling for sign tasks, and returns jump type, path
		// and opinion visibility with the default opinion.
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {

			BpmTaskPo task = bpmTaskRepository.get(taskId);
			// A missing task returns the generic task state with a not-exist cause rather than
			// throwing.
			if (BeanUtils.isEmpty(task)) {
				result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
				result.setMessage(I18nUtil.getMessage(StringUtil.build("state.", StateEnum.ERROR_BPMN_TASK.getCode())));
				result.setCause(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.notExist"));
				return result;
			}

			// 流程实例是否暂停或归档
			BpmPermissionUtil.validatePermission(taskId, actionName, ContextUtil.getCurrentUserId());

			String defId = task.getProcDefId();
			String nodeId = task.getNodeId();

			Map<String, Object> toAgreeMap = Maps.newHashMap();
			toAgreeMap.put("taskId", taskId);
			toAgreeMap.put("actionName", actionName);

			IBpmNodeDefine taskNodeDef = bpmDefineReader.getNode(defId, nodeId);
			// 会签节点不是弃权，判断时候可以修改意见
			if (!"abandon".equals(actionName) && taskNodeDef.getType().equals(NodeType.SIGNTASK)) {
				// Sign tasks with any action but abandon get directHandlerSign true when the user
				// holds ALL or DIRECT privilege; otherwise the key is absent.
				IBpmProcInst bpmProcessInstance = bpmInstService.getProcInst(task.getProcInstId());
				notAbandon(task, bpmProcessInstance, toAgreeMap, taskNodeDef);
			}

			NodeAttributes nodeAttributes = taskNodeDef.getLocalProperties();
			// Without node properties the dialog defaults to the common jump type with path and
			// opinion shown.
			String jumpType = (nodeAttributes != null) ? nodeAttributes.getJumpType() : "common";
			boolean hidePath = (nodeAttributes != null) ? nodeAttributes.isHidePath() : false;
			boolean hideOpinion = (nodeAttributes != null) ? nodeAttributes.isHideOpinion() : false;

			// 设置默认填写常用意见
			BpmCommonStatmentPo defaultCommonStatment = bpmCommonStatmentService.getDefault(actionName, ContextUtil.getCurrentUserId());

			toAgreeMap.put("defaultCommonStatment", defaultCommonStatment);
			toAgreeMap.put("jumpType", jumpType);
			toAgreeMap.put("hidePath", hidePath);
			toAgreeMap.put("hideOpinion", hideOpinion);

			result.setData(toAgreeMap);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);

		}
		return result;
	}

	// Fills the agree dialog's path data in toAgreeMap: outgoingNodes when the jump type contains
	// select, allNodeDef when it contains free, and pathOutgoingNodes in every case, each with a
	// candidate-user map computed on its own worker. It waits for all workers and throws one
	// NotRequiredI18nException joining their messages if any failed.
	private void handlePath(final BpmTaskPo task, String defId, Map<String, Object> toAgreeMap, IBpmNodeDefine taskNodeDef, String jumpType, Boolean isAllNode) {
		// 自由跳转和选择跳转
		// SELECT=选择跳转，FREE=自由跳转
		// 获取当前节点的出口节点
		List<IBpmNodeDefine> outcomeNodes = taskNodeDef.getOutgoingNodeList();
		// 处理分支路径，将网关分支找到具体的节点
		final List<IBpmNodeDefine> handlerSelectOutcomeNodes = handlerSelectOutgoingNodes(outcomeNodes);

		MultiTaskExecutor executor = null;

		// Three threads, one for each list that can be computed.
		ExecutorService executorService = MultiTaskExcutorUtil.getDefaultExcutorService(3);
		String name = "bpm.node.user.transfer";
		executor = new MultiTaskExecutor(name, executorService);

		// The caller's request context and BPMN context are captured on the calling thread; each
		// worker installs them first and clears them in finally so nothing stays behind for the
		// next job on that thread.
		final ContextModelVo contextVo = ContextUtil.getContextVo();
		final Map<String, Object> contextLocalMap = BpmnContextUtil.getContextLocal();
		
		// 选择路劲
		if (jumpType.contains(JumpType.SELECT.getKey())) {
			final List<IBpmNodeDefine> outgoingNodes;
			// 出展流程是否开启了跳转节点设置
			if(jumpRangeEnabled) {
				// With jump ranges on, split gateways stay as choices and sub-processes are
				// entered; otherwise gateways are flattened to their successors.
				outgoingNodes = handlerOutgoingNodes(outcomeNodes);
			}else {
				outgoingNodes = handlerSelectOutcomeNodes;
			}
			
			toAgreeMap.put("outgoingNodes", outgoingNodes);

			// Workers return their exception instead of throwing so the executor can collect every
			// outcome; a NotRequiredI18nException passes through unchanged, while others become a
			// BaseException with the state and message ExceptionUtil extracts.
			executor.addTask("outgoingNodesUsersMap", new Callable<Exception>() {
				@Override
				public Exception call() throws Exception {
					try {
						ContextUtil.setContextVo(contextVo);
						BpmnContextUtil.setContextLocal(contextLocalMap);
						// 计算人员
						calcUsers(task, toAgreeMap, outgoingNodes, "outgoingNodesUsersMap");

					} catch (NotRequiredI18nException e1) {
						return e1;
					} catch (Exception e) {
						// 解析出错误信息和message
						Pair<Integer, String> pair = ExceptionUtil.analysisCauseWithState(e);
						return new BaseException(pair.getFirst(), pair.getSecond());
					} finally {
						ContextUtil.cleanAll();
						TenantContext.clear();
					}
					return null;
				}
			});
		}

		// 自由跳转
		if (jumpType.contains(JumpType.FREE.getKey())) {

			// With jump ranges on, nodes inside sub-processes are candidates too; otherwise only
			// the definition's node list is read.
			List<IBpmNodeDefine> nodeDefs = null;
			if(this.jumpRangeEnabled) {
				nodeDefs = bpmDefineReader.findNodeWithSubProcess(defId);
			}else {
				nodeDefs = bpmDefineReader.findNode(defId);
			}

			final List<IBpmNodeDefine> allNodeDef = BeanUtils.copy(nodeDefs);

			List<IBpmNodeDefine> removeList = new ArrayList<IBpmNodeDefine>();

			
			// 支持局部跳转节点设置
			// 获取当前节点的当前版本的跳转节点信息
			if(jumpRangeEnabled) {
				// A null or false isAllNode applies the configured range; true keeps every node.
				if (BeanUtils.isEmpty(isAllNode) || !isAllNode) {
					// Nodes whose id is missing from the range are dropped, and with no range
					// record the list is emptied, so free jump offers no targets. Example: range
					// "n2,n4" over [start, n2, n3, n4] leaves [n2, n4] once start nodes go below.
					BpmDefineJumpRangePo bpmDefineJumpRange = bpmDefineJumpRangeRepository.getByDefIdNodeId(defId, task.getNodeId());
					if (BeanUtils.isNotEmpty(bpmDefineJumpRange)) {
						String jumpRange = bpmDefineJumpRange.getJumpRange();
						for (IBpmNodeDefine bpmNodeDef : allNodeDef) {
							// Matched by exact id against the comma-separated range.
							if (!Arrays.asList(jumpRange.split(",")).contains(bpmNodeDef.getNodeId())) {
								removeList.add(bpmNodeDef);
							}
						}
					}else {
						allNodeDef.clear();
						removeList.clear();
					}
				}
			}
			else {
				// 判断当前节点是否是子流程业务，如果是，返回当前子流程节点集合
				String nodeId = task.getNodeId();
				IBpmNodeDefine node = bpmDefineReader.getNode(defId, nodeId);
				if (BeanUtils.isNotEmpty(node.getParentBpmNodeDefine())) {
					if (node.getParentBpmNodeDefine().getType().equals(NodeType.SUBPROCESS)) {

						List<IBpmNodeDefine> nodeList = ((SubProcNodeDefine) node.getParentBpmNodeDefine()).getBpmChildProcDefine().getBpmNodeDefineList();

						for (IBpmNodeDefine bpmNodeDef : nodeList) {
							if (nodeId.equals(bpmNodeDef.getNodeId())) {
								removeList.add(bpmNodeDef);
							}
						}
						allNodeDef.clear();
						allNodeDef.addAll(nodeList);
					}
				}
			}

			
			// Start nodes are dropped from the free-jump targets in every branch.
			for (IBpmNodeDefine bpmNodeDef : allNodeDef) {
				if (NodeType.START.equals(bpmNodeDef.getType())) {
					removeList.add(bpmNodeDef);
				}
			}

			allNodeDef.removeAll(removeList);

			toAgreeMap.put("allNodeDef", allNodeDef);

			executor.addTask("allNodeDefUsersMap", new Callable<Exception>() {
				@Override
				public Exception call() throws Exception {
					try {
						ContextUtil.setContextVo(contextVo);
						BpmnContextUtil.setContextLocal(contextLocalMap);
						calcUsers(task, toAgreeMap, allNodeDef, "allNodeDefUsersMap");

					} catch (NotRequiredI18nException e1) {
						return e1;
					} catch (Exception e) {
						// 解析出错误信息和message
						Pair<Integer, String> pair = ExceptionUtil.analysisCauseWithState(e);
						return new BaseException(pair.getFirst(), pair.getSecond());
					} finally {
						ContextUtil.cleanAll();
						TenantContext.clear();
					}
					return null;
				}
			});
		}

		// pathOutgoingNodes is the flattened successor list without END nodes and feeds the path
		// summary; it is computed whatever the jump type.
		final List<IBpmNodeDefine> pathOutgoingNodes = Lists.newArrayList(handlerSelectOutcomeNodes);
		List<IBpmNodeDefine> removeList = new ArrayList<IBpmNodeDefine>();
		for (IBpmNodeDefine bpmNodeDef : pathOutgoingNodes) {
			if (NodeType.END.equals(bpmNodeDef.getType())) {
				removeList.add(bpmNodeDef);
			}
		}
		pathOutgoingNodes.removeAll(removeList);
		toAgreeMap.put("pathOutgoingNodes", pathOutgoingNodes);

		executor.addTask("pathOutgoingNodesUsersMap", new Callable<Exception>() {
			@Override
			public Exception call() throws Exception {
				try {
					ContextUtil.setContextVo(contextVo);
					BpmnContextUtil.setContextLocal(contextLocalMap);
					calcUsers(task, toAgreeMap, pathOutgoingNodes, "pathOutgoingNodesUsersMap");
				} catch (NotRequiredI18nException e1) {
					return e1;
				} catch (Exception e) {
					// 解析出错误信息和message
					Pair<Integer, String> pair = ExceptionUtil.analysisCauseWithState(e);
					return new BaseException(pair.getFirst(), pair.getSecond());
				} finally {
					ContextUtil.cleanAll();
					TenantContext.clear();
				}
				return null;
			}
		});

		// start launches all queued workers and waitForTasks waits for them before the results are
		// read.
		executor.start();
		executor.waitForTasks();

		StringJoiner errorJoiner = new StringJoiner(",");
		Map<String, Exception> results = executor.getResults();
		if (logger.isDebugEnabled()) {
			logger.debug("{} : executor results => {}, result.key is taskId", name, results);
		}
		// Each non-null result is logged and its message joined with commas. Example: failures "A"
		// and "B" raise one NotRequiredI18nException with ERROR_BPMN state and message "A,B", in
		// the order of the results map.
		results.forEach((k, v) -> {
			if (null != v) {
				logger.error("{}", v.getMessage(), v);
				errorJoiner.add(v.getMessage());
			}
		});
		if (errorJoiner.length() > 0) {
			int state = StateEnum.ERROR_BPMN.getCode();
			throw new NotRequiredI18nException(state, errorJoiner.toString());
		}

		// Each list goes to BpmUtil.reserveNodeDefines after all workers finished; a list whose
		// jump type was not requested is null here.
		List<IBpmNodeDefine> allNodeDefList = (List<IBpmNodeDefine>)toAgreeMap.get("allNodeDef");
		BpmUtil.reserveNodeDefines(allNodeDefList);

		List<IBpmNodeDefine> outgoingNodeList = (List<IBpmNodeDefine>)toAgreeMap.get("outgoingNodes");
		BpmUtil.reserveNodeDefines(outgoingNodeList);

		List<IBpmNodeDefine> pathOutgoingNodeList = (List<IBpmNodeDefine>)toAgreeMap.get("pathOutgoingNodes");
		BpmUtil.reserveNodeDefines(pathOutgoingNodeList);
	}

	/**
	 * 计算候选人员
	 */
	private void calcUsers(BpmTaskPo task, Map<String, Object> toAgreeMap, List<IBpmNodeDefine> nodeList, String key) {
		// Publishes the users under key as JSON and under key plus "Object" as the map itself,
		// e.g. pathOutgoingNodesUsersMap and pathOutgoingNodesUsersMapObject; an empty or null
		// node list publishes nothing.
		if (BeanUtils.isNotEmpty(nodeList)) {
			// A ConcurrentHashMap because one worker per node writes into it at the same time.
			Map<String, List<Map<String, String>>> userListMap = new ConcurrentHashMap<>();
			calcUsers(task, nodeList, userListMap);
			// The path calculations run in parallel and share toAgreeMap, so writes are serialized.
			synchronized (toAgreeMap) {
				toAgreeMap.put(key, JacksonUtil.toJsonString(userListMap));
				toAgreeMap.put(StringUtil.build(key, "Object"), userListMap);
			}
		}
	}

	/**
	 * 计算候选人员
	 */
	private void calcUsers(BpmTaskPo task, List<IBpmNodeDefine> nodeList, Map<String, List<Map<String, String>>> userListMap) {

		// Runs one worker per node, keyed by node id, each resolving identities and storing the
		// extracted user maps under that id. Failures are gathered and thrown as one
		// NotRequiredI18nException, as in handlePath.
		MultiTaskExecutor executor = null;
		// The pool is sized to the node count, so every node's lookup can run at once.
		ExecutorService executorService = MultiTaskExcutorUtil.getDefaultExcutorService(nodeList.size());
		String name = "bpm.node.user.transfer";
		executor = new MultiTaskExecutor(name, executorService);

		final ContextModelVo contextVo = ContextUtil.getContextVo();
		final Map<String, Object> contextLocalMap = BpmnContextUtil.getContextLocal();
		// The instance's variable map and its startUser entry are built once here and shared
		// read-only by all workers.
		final Map<String, Object> variables = bpmIdentityService.createVariableMap(task.getProcInstId());
		final String startId = (String) variables.get("startUser");

		for (IBpmNodeDefine nodeDef : nodeList) {
			final IBpmNodeDefine inputNodeDef = nodeDef;
			executor.addTask(inputNodeDef.getNodeId(), new Callable<Exception>() {
				@Override
				public Exception call() throws Exception {
					List<BpmIdentity> userList = new ArrayList<>();
					// Starts empty so that with pathUserCalcEnabled off each node still gets an
					// entry, an empty list.
					List<Map<String, String>> userMapList = Collections.emptyList();
					try {
						ContextUtil.setContextVo(contextVo);
						BpmnContextUtil.setContextLocal(contextLocalMap);

						if (pathUserCalcEnabled) {
							// 如果是子流程节点，要找子流程的第一个节点，作为计算节点。
							if (inputNodeDef.getType().equals(NodeType.SUBPROCESS)) {
								// An embedded sub-process node is resolved through the first start
								// node the reader returns for it, within this task's definition
								// and instance.
								List<IBpmNodeDefine> startNodes = bpmDefineReader.findSubProcessStartNode(task.getProcDefId(), inputNodeDef.getNodeId());
								IBpmNodeDefine firstNode = startNodes.get(0);
								userList = bpmIdentityService.findByDefIdNodeIdData(variables, startId, task.getProcDefId(), task.getProcInstId(), firstNode.getNodeId(), true, true);

							} else if (inputNodeDef.getType().equals(NodeType.CALLACTIVITY)) {
								// A call activity is resolved through the definition its flow key
								// points to, then that definition's first start node, with no
								// instance id; if no definition is found the node keeps an empty
								// list.
								BpmDefinePo subDef = bpmDefineRepository.getCallActByDefKey(((CallActivityNodeDefine) inputNodeDef).getFlowKey(), task.getProcDefId(), task.getNodeId(), null, false);
								if (BeanUtils.isNotEmpty(subDef)) {
									List<IBpmNodeDefine> startNodes = bpmDefineReader.findStartNode(subDef.getDefId());
									IBpmNodeDefine firstNode = startNodes.get(0);
									userList = bpmIdentityService.findByDefIdNodeIdData(variables, startId, subDef.getDefId(), null, firstNode.getNodeId(), true, true);
								}
							} else {
								// Any other node type is resolved directly in this task's
								// definition and instance.
								userList = bpmIdentityService.findByDefIdNodeIdData(variables, startId, task.getProcDefId(), task.getProcInstId(), inputNodeDef.getNodeId(), true, true);
							}

							userMapList = bpmIdentityExtractService.extractUser(userList);
						}
						// The entry is stored under the node's id, which is also the worker's key
						// in the executor.
						userListMap.put(inputNodeDef.getNodeId(), userMapList);

					} catch (NotRequiredI18nException e1) {
						return e1;
					} catch (Exception e) {
						// 解析出错误信息和message
						Pair<Integer, String> pair = ExceptionUtil.analysisCauseWithState(e);
						return new BaseException(pair.getFirst(), pair.getSecond());
					} finally {
						ContextUtil.cleanAll();
						TenantContext.clear();
					}
					return null;
				}
			});
		}

		executor.start();
		executor.waitForTasks();

		StringJoiner errorJoiner = new StringJoiner(",");
		Map<String, Exception> results = executor.getResults();
		if (logger.isDebugEnabled()) {
			logger.debug("{} : executor results => {}, result.key is taskId", name, results);
		}
		results.forEach((k, v) -> {
			if (null != v) {
				logger.error("{}", v.getMessage(), v);
				errorJoiner.add(v.getMessage());
			}
		});
		if (errorJoiner.length() > 0) {
			int state = StateEnum.ERROR_BPMN.getCode();
			throw new NotRequiredI18nException(state, errorJoiner.toString());
		}
	}

	// Loads the instance's business data and passes it to the direct-handling check, which needs
	// it for sign privileges.
	private void notAbandon(BpmTaskPo task, IBpmProcInst bpmProcessInstance, Map<String, Object> toAgreeMap, IBpmNodeDefine taskNodeDef) {
		DataObjectModel dataObject = bpmBoService.getDataObjectModelByInst(bpmProcessInstance);
        //设置直接处理的标识符
		setDirectHandlerSign(task, dataObject, toAgreeMap, taskNodeDef);
	}
	
	// Sets directHandlerSign true when the current user's sign privileges on this node include ALL
	// or DIRECT, and never writes false. The node is cast to SignNodeDefine, which holds because
	// callers call only for SIGNTASK nodes; a failed group lookup throws with the service's state
	// and cause.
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
			List<PrivilegeMode> privilege = signService.getPrivilege(curUser.getUserId(), gids, (SignNodeDefine)taskNodeDef, variables, dataObject);
			if(privilege.contains(PrivilegeMode.ALL) || privilege.contains(PrivilegeMode.DIRECT)){
				toAgreeMap.put("directHandlerSign", true);
			}
		}
		else {
			throw new NotRequiredI18nException(entitysResult.getState(), entitysResult.getCause());
		}
	}
	
	// Replaces exclusive, inclusive and parallel gateways by their successors, recursively, and
	// keeps other nodes in place. Example: [G1 leading to B and G2, G2 leading to C and D] becomes
	// [B, C, D]; a node reached through two gateways appears twice, and an empty or null input
	// gives an immutable empty list.
	private List<IBpmNodeDefine> handlerSelectOutgoingNodes(List<IBpmNodeDefine> outgoingNodes){
		if (BeanUtils.isEmpty(outgoingNodes)) {
			return Collections.emptyList();
		}
		List<IBpmNodeDefine> returnList = new ArrayList<IBpmNodeDefine>();
		for (IBpmNodeDefine bpmNodeDef : outgoingNodes) {
			NodeType nodeType = bpmNodeDef.getType();
			if(NodeType.EXCLUSIVEGATEWAY.equals(nodeType)||NodeType.INCLUSIVEGATEWAY.equals(nodeType)||NodeType.PARALLELGATEWAY.equals(nodeType)){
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
		// A gateway with exactly one incoming node counts as a split; joins with several incoming
		// nodes, and gateways with none, return false.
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
		// Unlike handlerSelectOutgoingNodes, gateways are not entered: a split gateway is kept as
		// a target and a join is dropped. A sub-process is replaced by what follows its first
		// START node, recursively, and other nodes stay as they are.
		if (BeanUtils.isEmpty(outgoingNodes)) {
			return Collections.emptyList();
		}
		List<IBpmNodeDefine> returnList = new ArrayList<IBpmNodeDefine>();
		for (IBpmNodeDefine bpmNodeDef : outgoingNodes) {
			NodeType nodeType = bpmNodeDef.getType();
			if(NodeType.EXCLUSIVEGATEWAY.equals(nodeType)||NodeType.INCLUSIVEGATEWAY.equals(nodeType)||NodeType.PARALLELGATEWAY.equals(nodeType)){
				if(this.isStartGateWay(bpmNodeDef)){//起始网关直接加入
					returnList.add(bpmNodeDef);
				}
				
		    }else if(NodeType.SUBPROCESS.equals(nodeType)){
		    	SubProcNodeDefine subProcNodeDefine = (SubProcNodeDefine)bpmNodeDef;
		    	List<IBpmNodeDefine> nodeList=subProcNodeDefine.getBpmChildProcDefine().getBpmNodeDefineList();
		    	//从子流程的开始节点继续查找
		    	for(IBpmNodeDefine nodeDefine:nodeList){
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
		// Builds the reject dialog: checks reject permission, takes the instance's history nodes
		// for this node, narrows them by jump range or removes the current node, applies the
		// node's reject type, and returns distinct user-task nodes with the default reject
		// opinion.
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {		
			BpmPermissionUtil.validatePermission(taskId, ActionType.REJECT.getKey(), ContextUtil.getCurrentUserId());
			
			BpmTaskPo task = bpmTaskRepository.get(taskId);
			if(BeanUtils.isEmpty(task)){
				result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
				result.setMessage(I18nUtil.getMessage(StringUtil.build("state.", StateEnum.ERROR_BPMN_TASK.getCode())));
				result.setCause(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.toReject.done"));
				return result;
			}
			String procDefId = task.getProcDefId();
			String nodeId = task.getNodeId();
			List<IBpmNodeDefine> hisBpmNodeDefs = BpmExecUtil.getHistoryListBpmNodeDefine(procDefId, nodeId, task.getProcInstId());
			// Duplicates are removed through a HashSet, relying on the node definitions' equality,
			// and the history order is not kept.
			hisBpmNodeDefs = new ArrayList(new HashSet(hisBpmNodeDefs));

			if (jumpRangeEnabled) {
				// With jump ranges on, a missing range record for this node blocks rejecting with
				// ERROR_BPMN_REJECT_NO_NODE_TO_REJECT.
				BpmDefineJumpRangePo bpmDefineJumpRange = bpmDefineJumpRangeRepository.getByDefIdNodeId(procDefId, nodeId);
				if(BeanUtils.isEmpty(bpmDefineJumpRange)){
					throw new BaseException(StateEnum.ERROR_BPMN_REJECT_NO_NODE_TO_REJECT.getCode(), StateEnum.ERROR_BPMN_REJECT_NO_NODE_TO_REJECT.getText());
				}
				String rejectJumpRange = bpmDefineJumpRange.getRejectJumpRange();
				// A blank reject range keeps the whole history, current node included.
				if( StringUtil.isNotBlank(rejectJumpRange)){
					for(Iterator<IBpmNodeDefine> iterator=hisBpmNodeDefs.iterator();iterator.hasNext();){
						IBpmNodeDefine iBpmNodeDefine=iterator.next();
						// The range is a comma-separated list of node ids; a node stays only on an
						// exact match with one of them.
						if( !Arrays.asList(rejectJumpRange.split(",")).contains(iBpmNodeDefine.getNodeId())) {
							iterator.remove();
						}
					}
				}
			}else{
				// The current node is removed only when jump ranges are off; with ranges on it
				// stays if the range lists its id.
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
			// A forbidden reject type throws PermissionException, which the catch maps to the
			// generic task error.
			if("forbidden".equalsIgnoreCase(rejectType)){
				throw new PermissionException(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.toReject.permission"));
			}
			else {
				String rejectSection = currNode.getLocalProperties().getRejectSection();
				//处理null的情况，防止影响旧数据
				if(StringUtil.isNotBlank(rejectType) && "section".equalsIgnoreCase(rejectType) && StringUtil.isNotBlank(rejectSection)){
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
			// Only user tasks are offered, each id once; both lists receive the same nodes.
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
		// Reject-to-starter dialog: checks that permission, runs
		// BpmUtil.validationBetweenParallelOrInclusiveGateway on the task, then fills the result
		// through the shared toReject helper.
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try{
			BpmPermissionUtil.validatePermission(taskId, ActionType.REJECT_TO_START.getKey(), ContextUtil.getCurrentUserId());
			BpmUtil.validationBetweenParallelOrInclusiveGateway(taskId);
			
			toReject(taskId, ActionType.REJECT_TO_START.getKey(), result);
		}catch(Exception e){
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}
	
	@ApiOperation(value="驳回上一步", notes="驳回上一步")
	public APIResult<Map<String, Object>> toRejectToPrevious(@ApiParam(name="taskId",value="任务taskId",required=true) @RequestParam(name="taskId",required=true)String taskId) {
		// Reject-to-previous dialog; same as toRejectStarter but without the gateway check.
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try{
			BpmPermissionUtil.validatePermission(taskId, ActionType.REJECT_TO_PREVIOUS.getKey(), ContextUtil.getCurrentUserId());
			toReject(taskId, ActionType.REJECT_TO_PREVIOUS.getKey(), result);
		}catch(Exception e){
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}
	
	// Fills the caller's result in place: a missing task sets an error state and returns, a
	// forbidden reject type throws for the caller to map, and otherwise data holds the task id and
	// the user's default opinion for actionName.
	private void toReject(String taskId, String actionName, APIResult<Map<String, Object>> result) {
		BpmTaskPo task = bpmTaskRepository.get(taskId);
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
		
		BpmCommonStatmentPo defaultCommonStatment = bpmCommonStatmentService.getDefault(actionName, ContextUtil.getCurrentUserId());
		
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

		// Same checks and output as the toReject helper for the reject-to-start action, written
		// inline and without the gateway check.
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			BpmPermissionUtil.validatePermission(taskId, ActionType.REJECT_TO_START.getKey(), ContextUtil.getCurrentUserId());
			BpmTaskPo task = bpmTaskRepository.get(taskId);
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
		// Returns the message types for the add-sign form after the add-sign permission check;
		// taskId is added after the try, so it appears even when the check fails.
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try{
			BpmPermissionUtil.validatePermission(taskId, "addSign", ContextUtil.getCurrentUserId());
			String messageTypes = NotifyUtil.buildMessageTypeListString();
			
			result.addVariable("messageTypes", messageTypes);
		}catch(Exception e){
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		
		result.addVariable("taskId", taskId);
		
		return result;
	}

	@ApiOperation(value = "会签任务-补签", notes = "会签任务-补签", extensions = @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }))
	@Signature
	@Override
	public APIResult<Void> doAddSignTask(@ApiParam(name = "doAddSignTaskVo", value = "操作的数据", required = true) @RequestBody(required = true) DoAddSignTaskVo doAddSignTaskVo) {
		// Adds sign users to a task: user ids and message types arrive comma-separated and are
		// split before the call; a null value for either fails inside the try and ends as the
		// generic task error.
		APIResult<Void> result = new APIResult<Void>();

		String taskId = doAddSignTaskVo.getTaskId();
		String userId = doAddSignTaskVo.getAddSignTaskUserId();
		String messageType = doAddSignTaskVo.getMessageType();
		String addReason = doAddSignTaskVo.getAddReason();

		User curUser = ContextUtil.getCurrentUser();
		try {
			ResultMessage addSignTask = signService.addSignTask(curUser.getUserId(), ContextUtil.isSuper(), taskId, userId.split(","), messageType.split(","), addReason);
			// Only ResultMessage.SUCCESS counts as success. Any other code becomes an error state
			// whose cause joins the localized failure text with the service's own message.
			if (addSignTask.getResult() == ResultMessage.SUCCESS) {
				result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.doAddSignTask.success"));
			} 
			//返回失败
			else {
				result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
				result.setMessage(I18nUtil.getMessage(StringUtil.build("state.", StateEnum.ERROR_BPMN_TASK.getCode())));
				result.setCause(StringUtil.build(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.doAddSignTask.failure"), ",", addSignTask.getMessage()));
			}
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "跳转到终止流程界面", notes = "跳转到终止流程界面")
	@Override
	public APIResult<Map<String, Object>> toEndProcess(@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId) {
		// Checks end permission for each comma-separated task id in turn, then returns the ids
		// with the default opinion stored under the manual-end status key.
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			String[] ids = StringUtil.split(taskId, ",");
			for (String id : ids) {
				BpmPermissionUtil.validatePermission(id, ActionType.END_PROCESS.getKey(), ContextUtil.getCurrentUserId());
			}
			BpmCommonStatmentPo defaultCommonStatment = bpmCommonStatmentService.getDefault(ProcInstStatus.STATUS_MANUAL_END.getKey(), ContextUtil.getCurrentUserId());

			//返回信息到界面
			Map<String, Object> toEndProcessMap = Maps.newHashMap();
			toEndProcessMap.put("taskId", taskId);
			toEndProcessMap.put("defaultCommonStatment", defaultCommonStatment);

			result.setData(toEndProcessMap);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "终止流程", notes = "终止流程", hidden = true, extensions = @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }))
	@Signature
	@Override
	public APIResult<Void> doEndProcessForeach(@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId, @ApiParam(name = "messageType", value = "messageType", required = false) @RequestParam(name = "messageType", required = false) String messageType, @ApiParam(name = "endReason", value = "endReason", required = false) @RequestParam(name = "endReason", required = false) String endReason) {
		// Ends processes for comma-separated task ids through the foreach variant of the manager
		// service; the ids pass the batch repeat-handling check first, and no business ids are
		// given.
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		try {
			validator = BpmUtil.validationForBatch(bpmTaskRepository);
			BpmUtil.validation(validator, StringUtil.split(taskId, ","));

			bpmTaskManagerService.endProcessForeachByTaskIds(taskId, null, messageType, endReason, ContextUtil.getCurrentUser().getUserId());
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.doEndProcess"));
		} catch (LockedTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
		} catch (SuspendException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
		} catch (PermissionException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
		} catch (NoTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
		} catch (HandlingTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		} finally {
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}

	@ApiOperation(value = "终止流程", notes = "终止流程", hidden = true, extensions = @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }))
	@Signature
	@Override
	public APIResult<Void> doEndProcess(@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId, @ApiParam(name = "messageType", value = "messageType", required = false) @RequestParam(name = "messageType", required = false) String messageType, @ApiParam(name = "endReason", value = "endReason", required = false) @RequestParam(name = "endReason", required = false) String endReason) {
		// Same as doEndProcessForeach but through endProcessByTaskIds; the two differ only in
		// which manager method runs.
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		try {
			// 案卷重复提交判断
			validator = BpmUtil.validationForBatch(bpmTaskRepository);
			BpmUtil.validation(validator, StringUtil.split(taskId, ","));

			bpmTaskManagerService.endProcessByTaskIds(taskId, null, messageType, endReason, ContextUtil.getCurrentUser().getUserId());
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.doEndProcess"));
		} catch (LockedTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
		} catch (SuspendException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
		} catch (PermissionException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
		} catch (NoTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
		} catch (HandlingTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		} finally {
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}

	@ApiOperation(value = "终止流程", notes = "终止流程", extensions = @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }))
	@Signature
	@Override
	public APIResult<Void> stopProcess(@ApiParam(name = "instId", value = "实例Id", required = true) @RequestParam(name = "instId", required = true) String instId, @ApiParam(name = "userId", value = "用户Id", required = false) @RequestParam(name = "userId", required = false) String userId, @ApiParam(name = "account", value = "用户编号", required = false) @RequestParam(name = "account", required = false) String account, @ApiParam(name = "endReason", value = "终止原因", required = true) @RequestParam(name = "endReason", required = true) String endReason) {
		// Ends processes by instance ids on behalf of the given user id or account; each instance
		// id passes a unique-handling check under "bpm.inst" and "handle", whose conflict message
		// names the instance subject.
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		try {
			// Message resolver for the validator: a blank id gives "", a known id its subject, an
			// unknown id the id itself.
			Function<String, String> executionForMessage = id -> {
				if (StringUtil.isBlank(id)) {
					return "";
				}
				BpmInstPo tmp = bpmProcInstRepository.get(id);
				return BeanUtils.isNotEmpty(tmp) ? tmp.getSubject() : id;
			};
			validator = HandlerValidationUtil.createUniqueHandlerValidator2("bpm.inst", "handle", null, executionForMessage);
			BpmUtil.validation(validator, StringUtil.split(instId, ","));
			bpmTaskManagerService.endProcessByInstIds(instId, endReason, userId, account);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.doEndProcess"));
		} catch (LockedTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
		} catch (SuspendException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
		} catch (PermissionException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
		} catch (NoTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
		} catch (HandlingTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		} finally {
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}

	@ApiOperation(value = "终止流程/apply", notes = "终止流程/apply", extensions = @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }))
	@Signature
	@Override
	public APIResult<Void> doEndProcessForeach(@ApiParam(name = "endProcessVo", value = "终止流程值对象", required = true) @RequestBody(required = true) EndProcessVo endProcessVo) {
		// Body-based foreach end: task ids are checked when present, otherwise business ids; with
		// both blank, null is passed to validation. Both strings still go to the manager service.
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		try {
			validator = BpmUtil.validationForBatch(bpmTaskRepository);
			String taskIds = endProcessVo.getTaskIds();
			String bizIds = endProcessVo.getBizIds();

			String[] vids = null;
			if (StringUtil.isNotBlank(taskIds)) {
				vids = StringUtil.split(taskIds, ",");
			} else if (StringUtil.isNotBlank(bizIds)) {
				vids = StringUtil.split(bizIds, ",");
			}
			BpmUtil.validation(validator, vids);

			bpmTaskManagerService.endProcessForeachByTaskIds(taskIds, bizIds, endProcessVo.getMessageType(), endProcessVo.getEndReason(), ContextUtil.getCurrentUser().getUserId());
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.doEndProcess"));
		} catch (LockedTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
		} catch (SuspendException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
		} catch (PermissionException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
		} catch (NoTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
		} catch (HandlingTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		} finally {
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}

	@ApiOperation(value = "终止流程/apply", notes = "终止流程/apply", extensions = @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }))
	@Signature
	@Override
	public APIResult<Void> doEndProcess(@ApiParam(name = "endProcessVo", value = "终止流程值对象", required = true) @RequestBody(required = true) EndProcessVo endProcessVo) {
		// Body-based end through endProcessByTaskIds, with the same choice of ids to check as the
		// foreach variant.
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		try {
			// 案卷重复提交判断
			validator = BpmUtil.validationForBatch(bpmTaskRepository);
			String taskIds = endProcessVo.getTaskIds();
			String bizIds = endProcessVo.getBizIds();

			String[] vids = null;
			if (StringUtil.isNotBlank(taskIds)) {
				vids = StringUtil.split(taskIds, ",");
			} else if (StringUtil.isNotBlank(bizIds)) {
				vids = StringUtil.split(bizIds, ",");
			}
			BpmUtil.validation(validator, vids);

			bpmTaskManagerService.endProcessByTaskIds(taskIds, bizIds, endProcessVo.getMessageType(), endProcessVo.getEndReason(), ContextUtil.getCurrentUser().getUserId());
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.doEndProcess"));
		} catch (LockedTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
		} catch (SuspendException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
		} catch (PermissionException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
		} catch (NoTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
		} catch (HandlingTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		} finally {
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}

	@ApiOperation(value="流程图",notes="流程图")
	@Override
	public APIResult<Map<String, Object>> flowImage(
			@ApiParam(name="taskId",value="任务taskId",required=true)@RequestParam(name="taskId",required=true)String id) {
		// Returns instance, layout and status colors for a task's diagram; a blank id returns only
		// the color list, with the other entries null.
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			BpmTaskPo bpmTask=null;
			BpmDefLayout bpmDefLayout=null;
			IBpmProcInst bpmProcInst=null;
			if(StringUtil.isNotBlank(id)){
				// A task id with no task fails when its instance id is read and ends as the
				// generic task error.
				bpmTask = bpmTaskRepository.get(id);
				bpmProcInst = bpmInstService.getProcInst(bpmTask.getProcInstId());
				bpmDefLayout = diagramService.getLayoutByDefId(bpmTask, ContextUtil.getCurrentUserId());
			}
			List<BpmProcessStatusColor> list = FlowStatusColorUtil.getProcessStatusColorList();
			
			Map<String,Object> flowImageMap = Maps.newHashMap();
			flowImageMap.put("bpmProcInst", bpmProcInst);
			flowImageMap.put("instId", bpmProcInst == null ? null : bpmProcInst.getId());
			flowImageMap.put("bpmDefLayout", bpmDefLayout);
			flowImageMap.put("statusColorList", list);
			result.setData(flowImageMap);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(),  StateEnum.ERROR_BPMN_TASK.getText(),e);
		}
		return result;
	}

	@ApiOperation(value="获取流程实例中指定节点的审批意见",notes="获取流程实例中指定节点的审批意见")
	@Override
	public APIResult<Map<String, Object>> nodeApproval(@ApiParam(name="taskId",value="taskId",required=false)@RequestParam(name="taskId",required=false)String taskId, 
			@ApiParam(name="instId",value="instId",required=false)@RequestParam(name="instId",required=false)String instId, 
			@ApiParam(name="bizKey",value="bizKey",required=false)@RequestParam(name="bizKey",required=false)String bizKey, 
			@ApiParam(name="nodeId",value="nodeId",required=true)@RequestParam(name="nodeId",required=true)String nodeId) {
		// Resolves the instance id from taskId first, then the given instId, then a bizKey lookup
		// with no definition key, and returns that node's approvals with approver names filled in.
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			// A task id overrides any instId passed alongside it.
			if(BeanUtils.isNotEmpty(taskId)) {
				BpmTaskPo bpmTask = bpmTaskRepository.get(taskId);
				instId = bpmTask.getProcInstId();
			}
			if(BeanUtils.isEmpty(taskId) && BeanUtils.isEmpty(instId) && BeanUtils.isNotEmpty(bizKey)) {
				IBpmProcInst po = bpmProcInstRepository.getByDefKeyBizKey(null, bizKey);
				if(BeanUtils.isNotEmpty(po)) {
					instId = po.getId();
				}
			}
			Map<String, Object> data = bpmApprovalService.setApprovalerName(bpmApprovalService.getNodeApprovalMap(instId, nodeId));
			data.put("instId", instId);
			data.put("nodeId", nodeId);
			// bpm.node.user.show.count defaults to 5 when unset; a non-numeric value fails parsing
			// and ends as the generic task error.
			int bpmNodeUserShowCount=Integer.valueOf(AppUtil.getProperty("bpm.node.user.show.count", "5"));
			data.put("bpmNodeUserShowCount",bpmNodeUserShowCount);
			result.setData(data);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(),  StateEnum.ERROR_BPMN_TASK.getText(),e);
		}
		return result;
	}
	
	@ApiOperation(value="获取流程实例中指定节点的审批人",notes="获取流程实例中指定节点的审批人")
	@Override
	public APIResult<Map<String,Object>> nodeExecutor(@ApiParam(name="instId",value="instId",required=true)@RequestParam(name="instId",required=true)String instId, 
			@ApiParam(name="nodeId",value="nodeId",required=true)@RequestParam(name="nodeId",required=true)String nodeId, 
			@ApiParam(name="approvalId",value="approvalId",required=false)@RequestParam(name="approvalId",defaultValue="",required=false)String approvalId){
		// With approvalId, returns the qualified executors of the matching approval (the last
		// match if several, null if none) and hasApproval true; without it, the node's whole
		// approval data with hasApproval false.
		APIResult<Map<String,Object>> result = new APIResult<Map<String,Object>>();
		try {
			Map<String,Object> nodeExecutorMap = Maps.newHashMap();
			Map<String, Object> data = bpmApprovalService.getNodeApprovalMap( instId,nodeId);
			if(StringUtil.isNotBlank(approvalId)){
				List<IBpmTaskApproval> approvalList = (List<IBpmTaskApproval>) data.get("data");
				List<QualifiedExecutor> qeList=null;
				for(IBpmTaskApproval approval : approvalList){
					if(approval.getId().equals(approvalId)){
						qeList = approval.getQualifiedExecutor();
					}
				}
				nodeExecutorMap.put("data", qeList);
				nodeExecutorMap.put("hasApproval", true);
			}else{
				nodeExecutorMap.put("hasApproval", false);
				nodeExecutorMap.put("data", data.get("data"));
			}
			
			result.setData(nodeExecutorMap);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(),  StateEnum.ERROR_BPMN_TASK.getText(),e);
		}
		return result;
	}
	
	@ApiOperation(value="流程任务-指定执行人",notes="流程任务-指定执行人",extensions=@Extension(properties={@ExtensionProperty(name="submitCtrl", value="Y")}))
	@Override
	@Signature
	public APIResult<Void> assignee(
			@ApiParam(name="taskId",value="taskId,多个逗号分隔",required=true)@RequestParam(name="taskId",required=true) String[] taskIdArr,
			@ApiParam(name="userId",value="userId,多个逗号分隔",required=true)@RequestParam(name="userId",required=true) String[] userIdArr) {
		// Assigns users to tasks; both arrays come from comma-separated parameters and the domain
		// decides how they pair.
		APIResult<Void> result = new APIResult<Void>();
		try {
			bpmTaskDomain.assignee(taskIdArr, userIdArr);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.assignee"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(),  StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}
	

	@ApiOperation(value="流程任务-锁定",notes="流程任务-锁定",extensions=@Extension(properties={@ExtensionProperty(name="submitCtrl", value="Y")}))
	@Override
	@Signature
	public APIResult<Void> lock(
			@ApiParam(name="taskId",value="任务taskId",required=true)@RequestParam(name="taskId",required=true) String taskId) {
		// Locks a task for the caller: after the count check, any existing lock, even the caller's
		// own, is refused with the holder's name ("未知" when the user record is missing); otherwise
		// the task is reloaded and locked to the caller.
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		try {
			
			validator = BpmUtil.validationForCount(bpmTaskRepository);
			BpmUtil.validation(validator, taskId);
			String userId = ContextUtil.getCurrentUserId();
			//判断用户是否可以锁定
			String lockUser = bpmTaskRepository.isLock(taskId);
			if(StringUtil.isNotBlank(lockUser)){
				User user = null;
				// A failed user lookup returns that service's state and cause instead of the lock
				// message.
				APIResult<PartyUserPo> userResult = partyUserService.get(lockUser);
				if(userResult.isSuccess()){
					user = userResult.getData();
					String userName = BeanUtils.isEmpty(user)?"未知":user.getFullname();
					result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
					result.setMessage(I18nUtil.getMessage(StringUtil.build("state.",StateEnum.ERROR_BPMN_TASK.getCode())));
					result.setCause(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.lock",new Object[]{userName}));
					return result;
				}else{
					result.setState(userResult.getState());
					result.setCause(userResult.getCause());
					return result;
				}
			}
			bpmTaskRepository.setForUpdate();
			// A task id with no task fails when the lock user is set and ends as the generic task
			// error.
			BpmTaskPo po = bpmTaskRepository.get(taskId);
			bpmTaskRepository.removeForUpdate();
			po.setLockUser(userId);
			bpmTaskDomain.lock(po);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.lockSuccess"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(),  StateEnum.ERROR_BPMN_TASK.getText(), e);
		} finally{
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}

	@ApiOperation(value="流程任务-解锁",notes="流程任务-解锁",extensions=@Extension(properties={@ExtensionProperty(name="submitCtrl", value="Y")}))
	@Override
	@Signature
	public APIResult<Void> unlock(
			@ApiParam(name="taskId",value="任务taskId",required=true)@RequestParam(name="taskId",required=true) String taskId) {
		// Unlocks a task: super users skip the holder check; others are refused when
		// isLockByUserId reports a holder for this task and user, named in the message. The
		// reloaded task carries the caller's id into bpmTaskDomain.unlock.
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		try {
			
			validator = BpmUtil.validationForCount(bpmTaskRepository);
			BpmUtil.validation(validator, taskId);
			
			String userId = ContextUtil.getCurrentUserId();
			
			if(!ContextUtil.isSuper()){
				//判断用户是否可以解锁
				String lockUser = bpmTaskRepository.isLockByUserId(taskId, userId);
				if(StringUtil.isNotBlank(lockUser)){
					User user = null;
					APIResult<PartyUserPo> userResult = partyUserService.get(lockUser);
					if(userResult.isSuccess()){
						user = userResult.getData();
						String userName = BeanUtils.isEmpty(user)?"未知":user.getFullname();
						result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
						result.setMessage(I18nUtil.getMessage(StringUtil.build("state.",StateEnum.ERROR_BPMN_TASK.getCode())));
						result.setCause(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.unlock",new Object[]{userName}));
						return result;
					}else{
						result.setState(userResult.getState());
						result.setCause(userResult.getCause());
						return result;
					}
				}
			}
			bpmTaskRepository.setForUpdate();
			BpmTaskPo po = bpmTaskRepository.get(taskId);
			bpmTaskRepository.removeForUpdate();
			po.setLockUser(userId);
			bpmTaskDomain.unlock(po);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.unlockSuccess"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(),  StateEnum.ERROR_BPMN_TASK.getText(), e);
		} finally{
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}

	@ApiOperation(value="流程任务-挂起",notes="流程任务-挂起",extensions=@Extension(properties={@ExtensionProperty(name="submitCtrl", value="Y")}))
	@Override
	@Signature
	public APIResult<Void> suspendProcess(
			@ApiParam(name="taskId",value="任务taskId",required=true)@RequestParam(name="taskId",required=true) String taskId) {
		// Suspends the whole instance of the task, passing both the instance id and the engine
		// instance id, after the count check; a missing task returns an error state.
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		try {
			validator = BpmUtil.validationForCount(bpmTaskRepository);
			BpmUtil.validation(validator, taskId);
			BpmTaskPo task = bpmTaskRepository.get(taskId);
			if(BeanUtils.isEmpty(task)){
				result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
				result.setMessage(I18nUtil.getMessage(StringUtil.build("state.",StateEnum.ERROR_BPMN_TASK.getCode())));
				result.setCause(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.suspendProcess"));
				return result;
			}
			bpmInstService.suspendProcInst(task.getProcInstId(), task.getBpmnInstId());
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.suspend"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(),  StateEnum.ERROR_BPMN_TASK.getText(), e);
		} finally{
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}

	@ApiOperation(value="流程任务-恢复",notes="流程任务-恢复",extensions=@Extension(properties={@ExtensionProperty(name="submitCtrl", value="Y")}))
	@Override
	@Signature
	public APIResult<Void> recoverProcess(
			@ApiParam(name="taskId",value="任务taskId",required=true)@RequestParam(name="taskId",required=true)String taskId) {
		// Reverses suspendProcess for the task's instance, with the same checks.
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		try {
			validator = BpmUtil.validationForCount(bpmTaskRepository);
			BpmUtil.validation(validator, taskId);

			BpmTaskPo task = bpmTaskRepository.get(taskId);
			if(BeanUtils.isEmpty(task)){
				result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
				result.setMessage(I18nUtil.getMessage(StringUtil.build("state.",StateEnum.ERROR_BPMN_TASK.getCode())));
				result.setCause(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.recoverProcess"));
				return result;
			}
			bpmInstService.recoverProcInst(task.getProcInstId(), task.getBpmnInstId());
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.recover"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(),  StateEnum.ERROR_BPMN_TASK.getText(), e);
		} finally{
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}
	
	@ApiOperation(value="流程任务-批量挂起",notes="流程任务-批量挂起",extensions=@Extension(properties={@ExtensionProperty(name="submitCtrl", value="Y")}))
	@Override
	@Signature
	public APIResult<Void> batchSuspendProcess(@ApiParam(name="taskIds",value="任务taskIds",required=true)@RequestParam(name="taskIds",required=true)String taskIds){
		// Passes the raw comma-separated task ids to the instance service; no repeat-handling
		// check runs here.
		APIResult<Void> result = new APIResult<Void>();
		try{
			bpmInstService.batchSuspendProcInst(taskIds);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.suspend"));
		}catch(Exception e){
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(),  StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}
	
	@ApiOperation(value="流程任务-批量恢复",notes="流程任务-批量恢复",extensions=@Extension(properties={@ExtensionProperty(name="submitCtrl", value="Y")}))
	@Override
	@Signature
	public APIResult<Void> batchRecoverProcess(@ApiParam(name="taskIds",value="任务taskIds",required=true)@RequestParam(name="taskIds",required=true)String taskIds){
		// Batch counterpart of recoverProcess, with the same raw id string and no check.
		APIResult<Void> result = new APIResult<Void>();
		try{
			bpmInstService.batchRecoverProcInst(taskIds);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.recover"));
		}catch(Exception e){
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(),  StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

    /**
     * 任务办理数据(同意、反对、弃权)
     *
     * @param bpmActionAgreeDataVo 任务办理数据请求对象
     */
    @ApiOperation(value = "任务办理数据(同意、反对、弃权)", notes = "任务办理数据(同意、反对、弃权)")
    public APIResult<Void> agreeData(
            @ApiParam(name = "bpmActionAgreeDataVo", value = "任务办理数据请求对象", required = true) @RequestBody(required = true) BpmTaskAgreeDataVo bpmActionAgreeDataVo) {
        // Prepares agree, oppose or abandon data: validates task and permission, sets direct
        // handling for sign tasks, derives jump flags, and for those three actions registers the
        // action command and computes path data. The output goes into result variables, with
        // success 1 for the three actions and 0 otherwise.
        APIResult<Void> result = new APIResult<Void>();
        try {
            String taskId = bpmActionAgreeDataVo.getTaskId();
            String actionName = bpmActionAgreeDataVo.getActionName();
            String busData = bpmActionAgreeDataVo.getBusData();
            Boolean isAllNode = bpmActionAgreeDataVo.getAllNodeOpen();
            Map<String, Object> resultMap = new HashMap<String, Object>();
            BpmTaskPo task = bpmTaskRepository.get(taskId);
            // A missing task throws ERROR_BPMN_NO_TASK with the id formatted in, which the final
            // catch maps to the generic task state.
            if (BeanUtils.isEmpty(task))
                throw new BaseException(StateEnum.ERROR_BPMN_NO_TASK.getCode(),
                        String.format(StateEnum.ERROR_BPMN_NO_TASK.getText(), taskId), taskId);

            BpmPermissionUtil.validatePermission(taskId, actionName, ContextUtil.getCurrentUserId());

            String defId = task.getProcDefId();
            String nodeId = task.getNodeId();

            resultMap.put("taskId", taskId);
            resultMap.put("actionName", actionName);

            IBpmNodeDefine taskNodeDef = bpmDefineReader.getNode(defId, nodeId);
            if (!("abandon".equals(actionName)) && taskNodeDef.getType().equals(NodeType.SIGNTASK)) {
                IBpmProcInst bpmProcessInstance = bpmInstService.getProcInst(task.getProcInstId());
                this.notAbandon(task, bpmProcessInstance, resultMap, taskNodeDef);
            }

            NodeAttributes nodeAttributes = taskNodeDef.getLocalProperties();

            String jumpType = nodeAttributes != null ? nodeAttributes.getJumpType() : "common";

            boolean hidePath = (nodeAttributes != null ? nodeAttributes.isHidePath() : false);
            boolean hideOpinion = (nodeAttributes != null ? nodeAttributes.isHideOpinion() : false);
            resultMap.put("jumpTypeCommon", "N");
            resultMap.put("jumpTypeSelect", "N");
            resultMap.put("jumpTypeFree", "N");

            boolean needHandlePath = false;
            // Jump flags use substring tests, so combined types work. Example: "common,select"
            // sets common and select to Y and needs path data; "common" alone needs it only when
            // the path is not hidden.
            if (jumpType.indexOf("common") >= 0) {
                resultMap.put("jumpTypeCommon", "Y");
            }

            if (jumpType.indexOf("select") >= 0) {
                resultMap.put("jumpTypeSelect", "Y");
                needHandlePath = true;
            }
            if (jumpType.indexOf(JumpType.FREE.getKey()) >= 0) {
                resultMap.put("jumpTypeFree", "Y");
                needHandlePath = true;
            }
            if (!hidePath) {
                needHandlePath = true;
            }
            // 判断任务是否可以进行自由跳转，如果是自由跳转，则不分辨那个渠道
            BpmExecPo bpmExecPo = this.bpmExecRepository.getByTaskId(taskId);
            String targetNodeId = bpmExecPo.getTargetNode();
            if (StringUtil.isNotBlank(targetNodeId)) {
                resultMap.put("jumpTypeSelect", "N");
                hidePath = true;
                needHandlePath = false;
            }
            resultMap.put("jumpType", jumpType);
            resultMap.put("hidePath", hidePath);
            resultMap.put("hideOpinion", hideOpinion);

            if (NodeStatus.AGREE.getKey().equals(actionName) || NodeStatus.OPPOSE.getKey().equals(actionName)
                    || NodeStatus.ABANDON.getKey().equals(actionName)) {
                // setCmd runs first so the command it registers through BpmnContextUtil exists
                // before handlePath captures the BPMN context for its workers.
                setCmd(task, defId, busData);
                if (needHandlePath) {
                    handlePath(task, defId, resultMap, taskNodeDef, jumpType, isAllNode);
                }
                resultMap.put("success", 1);
            } else {
                resultMap.put("success", 0);
            }
            result.setVariables(resultMap);
        } catch (LockedTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(),
                    StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
        } catch (SuspendException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(),
                    StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
        } catch (PermissionException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(),
                    StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
        } catch (NoTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(),
                    e);
        } catch (HandlingTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(),
                    StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }

        return result;

    }

    @ApiOperation(value = "任务办理数据(同意、反对、弃权)-FM", notes = "任务办理数据(同意、反对、弃权)-FM")
    public APIResult<Void> agreeDataFm(
            @ApiParam(name = "bpmActionAgreeDataVo", value = "任务办理数据请求对象", required = true) @RequestBody(required = true) BpmTaskAgreeDataVo bpmActionAgreeDataVo) {
        // FM variant of agreeData: same checks and flags, no isAllNode and no handlePath;
        // next-step paths from the flow path service are added for any action name, and setCmd
        // runs only for agree, oppose and abandon.
        APIResult<Void> result = new APIResult<Void>();
        try {
            String taskId = bpmActionAgreeDataVo.getTaskId();
            String actionName = bpmActionAgreeDataVo.getActionName();
            String busData = bpmActionAgreeDataVo.getBusData();
            Map<String, Object> resultMap = new HashMap<String, Object>();
            BpmTaskPo task = bpmTaskRepository.get(taskId);
            if (BeanUtils.isEmpty(task))
                throw new BaseException(StateEnum.ERROR_BPMN_NO_TASK.getCode(),
                        String.format(StateEnum.ERROR_BPMN_NO_TASK.getText(), taskId), taskId);

            BpmPermissionUtil.validatePermission(taskId, actionName, ContextUtil.getCurrentUserId());

            String defId = task.getProcDefId();
            String nodeId = task.getNodeId();

            resultMap.put("taskId", taskId);
            resultMap.put("actionName", actionName);

            IBpmNodeDefine taskNodeDef = bpmDefineReader.getNode(defId, nodeId);
            if (!("abandon".equals(actionName)) && taskNodeDef.getType().equals(NodeType.SIGNTASK)) {
                IBpmProcInst bpmProcessInstance = bpmInstService.getProcInst(task.getProcInstId());
                this.notAbandon(task, bpmProcessInstance, resultMap, taskNodeDef);
            }

            NodeAttributes nodeAttributes = taskNodeDef.getLocalProperties();

            String jumpType = nodeAttributes != null ? nodeAttributes.getJumpType() : "common";

            boolean hidePath = (nodeAttributes != null ? nodeAttributes.isHidePath() : false);
            boolean hideOpinion = (nodeAttributes != null ? nodeAttributes.isHideOpinion() : false);
            resultMap.put("jumpTypeCommon", "N");
            resultMap.put("jumpTypeSelect", "N");
            resultMap.put("jumpTypeFree", "N");

            boolean needHandlePath = false;
            if (jumpType.indexOf("common") >= 0) {
                resultMap.put("jumpTypeCommon", "Y");
            }

            if (jumpType.indexOf("select") >= 0) {
                resultMap.put("jumpTypeSelect", "Y");
                needHandlePath = true;
            }
            if (jumpType.indexOf(JumpType.FREE.getKey()) >= 0) {
                resultMap.put("jumpTypeFree", "Y");
                needHandlePath = true;
            }
            if (!hidePath) {
                needHandlePath = true;
            }
            // 判断任务是否可以进行自由跳转，如果是自由跳转，则不分辨那个渠道
            BpmExecPo bpmExecPo = this.bpmExecRepository.getByTaskId(taskId);
            String targetNodeId = bpmExecPo.getTargetNode();
            if (StringUtil.isNotBlank(targetNodeId)) {
                resultMap.put("jumpTypeSelect", "N");
                hidePath = true;
                needHandlePath = false;
            }
            resultMap.put("jumpType", jumpType);
            resultMap.put("hidePath", hidePath);
            resultMap.put("hideOpinion", hideOpinion);
            // 将下一个节点信息查询直接添加上去
            resultMap.put("paths",
                    this.bpmFlowPathServiceImpl.next(taskNodeDef, defId, ContextUtil.getCurrentUserId()));
            if (NodeStatus.AGREE.getKey().equals(actionName) || NodeStatus.OPPOSE.getKey().equals(actionName)
                    || NodeStatus.ABANDON.getKey().equals(actionName)) { // 同意，反对，弃权
                setCmd(task, defId, busData);
                resultMap.put("success", 1);
            } else {
                resultMap.put("success", 0);
            }
            result.setVariables(resultMap);
        } catch (LockedTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(),
                    StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
        } catch (SuspendException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(),
                    StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
        } catch (PermissionException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(),
                    StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
        } catch (NoTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(),
                    e);
        } catch (HandlingTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(),
                    StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }

        return result;
    }

    /**
     * 批量同意。
     */
    @ApiOperation(value = "流程动作-批量同意", notes = "流程动作-批量同意", extensions = {
            @Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    @Override
    public APIResult<Void> agreeBatch(
            @ApiParam(name = "agreeBatchVo", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) BpmActionAgreeBatchVo agreeBatchVo) {
        // Agrees to several tasks: the command is built from taskIds with no single taskId, so
        // getCmd skips the task lookup and marks form validation skipped; then each id is checked
        // and all are finished together, each phase timed.
        APIResult<Void> result = new APIResult<Void>();
        IHandlerValidator<UniqueHandlerValidation> validator = null;
        String localId = UniqueIdUtil.getId();
        String step = "stop watch agreeBatch";
        StopWatchUtil.initAndStartLocal(localId, Level.DEBUG, step, "getCmd");
        try {
            // Positional nulls here are taskId, alias, trigger mode, trigger users and back-hand
            // mode; the destination argument counts only when the action name is reject or revoke.
            IbpsTaskFinishCmd cmd = getCmd(null, agreeBatchVo.getTaskIds(), agreeBatchVo.getActionName(), null,
                    agreeBatchVo.getOpinion(), agreeBatchVo.getData(), agreeBatchVo.getNodeUsers(), null, null,
                    agreeBatchVo.getVersion(), agreeBatchVo.getDirectHandlerSign(), null,
                    agreeBatchVo.getDestination(), agreeBatchVo.getVariableMap(), agreeBatchVo.getIsSaveBusinessData());
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskIds());
            }
            StopWatchUtil.stopAndStartNewLocal(localId, step, "validationForBatch");
            validator = BpmUtil.validationForBatch(bpmTaskRepository);
            BpmUtil.validation(validator, cmd.getTaskIds().split(","));

            StopWatchUtil.stopAndStartNewLocal(localId, step, "finishTasks");
            bpmTaskActionService.finishTasks(cmd);

            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.complete"));
        } catch (LockedTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(),
                    StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
        } catch (SuspendException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(),
                    StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
        } catch (PermissionException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(),
                    StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
        } catch (NoTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(),
                    e);
        } catch (HandlingTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(),
                    StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        } finally {
            HandlerValidationUtil.processAfterInvoke(validator);
            StopWatchUtil.stopAndPrintLocal(localId, step);
        }

        return result;
    }

    /**
     * 异步批量同意。
     */
    @ApiOperation(value = "流程动作-异步批量同意", notes = "流程动作-异步批量同意", hidden = true, extensions = {
            @Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    @Override
    public APIResult<Void> agreeBatchAsync(
            @ApiParam(name = "agreeBatchVo", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) BpmActionAgreeBatchVo agreeBatchVo) {
        // Async counterpart of agreeBatch: same command, no repeat-handling check, generic error
        // state only.
        APIResult<Void> result = new APIResult<Void>();
        try {
            IbpsTaskFinishCmd cmd = getCmd(null, agreeBatchVo.getTaskIds(), agreeBatchVo.getActionName(), null,
                    agreeBatchVo.getOpinion(), agreeBatchVo.getData(), agreeBatchVo.getNodeUsers(), null, null,
                    agreeBatchVo.getVersion(), agreeBatchVo.getDirectHandlerSign(), null,
                    agreeBatchVo.getDestination(), agreeBatchVo.getVariableMap(), agreeBatchVo.getIsSaveBusinessData());
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskIds());
            }
            bpmTaskActionService.finishTasksAsync(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }

        return result;
    }

	@ApiOperation(value = "流程动作-同意", notes = "流程动作-同意", extensions = { @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")) })
	@Signature
	@Override
	public APIResult<Void> agree(@ApiParam(name = "agreeVo", value = "同意动作参数对象", required = true) @RequestBody(required = true) BpmActionAgreeVo agreeVo) {

		// Agrees to one task: builds the command with the task lookup, checks the id with the
		// count validator, finishes the task and times each phase; a NoTaskException's text has
		// the request's task id formatted in.
		APIResult<Void> result = new APIResult<Void>();

		IHandlerValidator<UniqueHandlerValidation> validator = null;
		String localId = UniqueIdUtil.getId();
		String step = "stop watch agree";
		StopWatchUtil.initAndStartLocal(localId, Level.DEBUG, step, "getCmd");
		try {
			IbpsTaskFinishCmd cmd = this.getCmd(agreeVo.getTaskId(), null, agreeVo.getActionName(), null, agreeVo.getOpinion(), agreeVo.getData(), agreeVo.getNodeUsers(), null, null, agreeVo
					.getVersion(), agreeVo.getDirectHandlerSign(), null, agreeVo.getDestination(), agreeVo.getVariableMap(), agreeVo.getIsSaveBusinessData());
			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskId());
			}
			StopWatchUtil.stopAndStartNewLocal(localId, step, "validationForCount");
			// 检查任务是否已处理
			validator = BpmUtil.validationForCount(bpmTaskRepository);
			BpmUtil.validation(validator, new String[] { cmd.getTaskId() });

			StopWatchUtil.stopAndStartNewLocal(localId, step, "finishTask");
			bpmTaskActionService.finishTask(cmd);

			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.agree", ""));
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
			setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), String.format(StateEnum.ERROR_BPMN_NO_TASK.getText(), agreeVo.getTaskId()), e);
			return result;
		} catch (HandlingTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
			return result;
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
			return result;
		} finally {
			HandlerValidationUtil.processAfterInvoke(validator);
			StopWatchUtil.stopAndPrintLocal(localId, step);
		}

		return result;
	}

	@ApiOperation(value = "流程动作-同意-FM", notes = "流程动作-同意-FM", extensions = { @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")) })
	@Signature
	@Override
	public APIResult<Void> agreeFm(@ApiParam(name = "agreeVo", value = "同意动作参数对象", required = true) @RequestBody(required = true) BpmActionAgreeFmVo agreeVo) {

		// FM agree: finds the task when only an instance id is given, then either finishes the
		// task normally (transport) or only records an agree approval copied from the pending
		// record.
		APIResult<Void> result = new APIResult<Void>();

		IHandlerValidator<UniqueHandlerValidation> validator = null;
		String localId = UniqueIdUtil.getId();
		String step = "stop watch agree";
		StopWatchUtil.initAndStartLocal(localId, Level.DEBUG, step, "getCmd");
		String taskId = agreeVo.getTaskId();
		try {
			// Task lookup by instance: first a task of this instance assigned to the current user
			// as employee, limited to one row, then any task of the instance; none at all fails
			// with ERROR_BPMN_INSTANCE_NO_EXIST.
			if (StringUtil.isBlank(taskId)) {
				String instId = agreeVo.getInstId();
				if (StringUtil.isBlank(instId)) {
					// A blank instance id fails with ERROR_BPMN_INSTANCE_NO_EXIST, its text
					// formatted with that blank id.
					throw new BaseException(StateEnum.ERROR_BPMN_INSTANCE_NO_EXIST.getCode(), String.format(StateEnum.ERROR_BPMN_INSTANCE_NO_EXIST.getText(), instId), instId);
				}

				QueryFilter queryFilter = new DefaultQueryFilter();
				queryFilter.addFilterWithRealValue("PROC_INST_ID_", instId, instId, QueryOP.EQUAL);
				String userId = ContextUtil.getCurrentUserId();
				queryFilter.addParamsFilter("assignee", userId);
				queryFilter.addParamsFilter("typeUser", "employee");
				queryFilter.setPageLimitOne();

				List<BpmTaskPo> tasks = bpmTaskRepository.queryByUserForFm(queryFilter);
				if (BeanUtils.isEmpty(tasks)) {
					queryFilter = new DefaultQueryFilter();
					queryFilter.addFilterWithRealValue("PROC_INST_ID_", instId, instId, QueryOP.EQUAL);
					queryFilter.setPageLimitOne();

					tasks = bpmTaskRepository.queryByNoUserForFm(queryFilter);
					if (BeanUtils.isEmpty(tasks)) {
						throw new BaseException(StateEnum.ERROR_BPMN_INSTANCE_NO_EXIST.getCode(), String.format(StateEnum.ERROR_BPMN_INSTANCE_NO_EXIST.getText(), instId), instId);
					} else {
						taskId = tasks.get(0).getId();
					}
				} else {
					taskId = tasks.get(0).getId();
				}
			}

			if (agreeVo.isTransport()) {
				// Transport builds a plain command: no node users, version 0, and no destination
				// or back-hand mode.
				IbpsTaskFinishCmd cmd = this.getCmd(taskId, null, agreeVo.getActionName(), null, agreeVo.getOpinion(), agreeVo.getData(), null, null, null, 0, null, null, null, agreeVo.getVariableMap(),
						agreeVo.getIsSaveBusinessData());
				if (logger.isDebugEnabled()) {
					logger.debug("complete:{}", cmd.getTaskId());
				}
				StopWatchUtil.stopAndStartNewLocal(localId, step, "validationForCount");
				// 检查任务是否已处理
				validator = BpmUtil.validationForCount(bpmTaskRepository);
				BpmUtil.validation(validator, new String[] { cmd.getTaskId() });

				StopWatchUtil.stopAndStartNewLocal(localId, step, "finishTask");
				bpmTaskActionService.finishTask(cmd);
			} else {
				// Without transport the task is not finished; if a pending approval exists, a copy
				// marked agree is created with completion time, duration, auditor and opinion, and
				// with no pending record nothing is written.
				BpmApprovePo bpmApprovePo = bpmApproveRepository.getByTaskId(taskId, NodeStatus.PENDING.getKey());
				if (BeanUtils.isNotEmpty(bpmApprovePo)) {
					// 设置审批记录
					bpmApprovePo.setId(null);
					bpmApprovePo.setStatus(NodeStatus.AGREE.getKey());
					bpmApprovePo.setCompleteTime(new Date());
					// Duration in milliseconds from creation to now. Example: created 10:00:00.000
					// and completed 10:00:05.250 give 5250.
					long durMs = bpmApprovePo.getCompleteTime().getTime() - bpmApprovePo.getCreateTime().getTime();
					bpmApprovePo.setDurMs(durMs);
					bpmApprovePo.setAuditor(ContextUtil.getCurrentUserId());
					bpmApprovePo.setOpinion(agreeVo.getOpinion());
					bpmApproveDomain.create(bpmApprovePo);
				}
			}

			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.agree", ""));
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
			setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), String.format(StateEnum.ERROR_BPMN_NO_TASK.getText(), taskId), e);
			return result;
		} catch (HandlingTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
			return result;
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
			return result;
		} finally {
			HandlerValidationUtil.processAfterInvoke(validator);
			StopWatchUtil.stopAndPrintLocal(localId, step);
		}

		return result;
	}

	@ApiOperation(value = "流程动作-异步同意", notes = "流程动作-异步同意", hidden = true, extensions = { @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")) })
	@Signature
	@Override
	public APIResult<Void> agreeAsync(@ApiParam(name = "agreeVo", value = "同意动作参数对象", required = true) @RequestBody(required = true) BpmActionAgreeVo agreeVo) {

		// Async single agree: same command as agree, no count check, generic error only.
		APIResult<Void> result = new APIResult<Void>();
		try {
			IbpsTaskFinishCmd cmd = this.getCmd(agreeVo.getTaskId(), null, agreeVo.getActionName(), null, agreeVo.getOpinion(), agreeVo.getData(), agreeVo.getNodeUsers(), null, null, agreeVo
					.getVersion(), agreeVo.getDirectHandlerSign(), null, agreeVo.getDestination(), agreeVo.getVariableMap(), agreeVo.getIsSaveBusinessData());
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

	@ApiOperation(value = "流程动作-保存", notes = "流程动作-保存", extensions = { @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")) })
	@Signature
	@Override
	public APIResult<Void> save(@ApiParam(name = "saveVo", value = "保存动作参数对象", required = true) @RequestBody(required = true) BpmActionSaveVo saveVo) {

		// Submits a save action for one task: the action name is the SAVE status key, and only
		// data, variables and the save flag come from the request; the task still passes the count
		// check.
		APIResult<Void> result = new APIResult<Void>();

		IHandlerValidator<UniqueHandlerValidation> validator = null;
		String localId = UniqueIdUtil.getId();
		String step = "stop watch agree";
		StopWatchUtil.initAndStartLocal(localId, Level.DEBUG, step, "getCmd");
		try {
			IbpsTaskFinishCmd cmd = this.getCmd(saveVo.getTaskId(), null, NodeStatus.SAVE.getKey(), null, null, saveVo.getData(), null, null, null, 0, null, null, null, saveVo.getVariableMap(), saveVo
					.getIsSaveBusinessData());
			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskId());
			}
			StopWatchUtil.stopAndStartNewLocal(localId, step, "validationForCount");
			// 检查任务是否已处理
			validator = BpmUtil.validationForCount(bpmTaskRepository);
			BpmUtil.validation(validator, new String[] { cmd.getTaskId() });

			StopWatchUtil.stopAndStartNewLocal(localId, step, "finishTask");
			bpmTaskActionService.finishTask(cmd);

			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.saveAction"));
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
			setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), String.format(StateEnum.ERROR_BPMN_NO_TASK.getText(), saveVo.getTaskId()), e);
			return result;
		} catch (HandlingTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
			return result;
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
			return result;
		} finally {
			HandlerValidationUtil.processAfterInvoke(validator);
			StopWatchUtil.stopAndPrintLocal(localId, step);
		}

		return result;
	}

	@ApiOperation(value = "流程动作-保存-FM", notes = "流程动作-保存-FM", extensions = { @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")) })
	@Signature
	@Override
	public APIResult<Void> saveFm(@ApiParam(name = "saveVo", value = "保存动作参数对象-FM", required = true) @RequestBody(required = true) BpmActionSaveFmVo saveVo) {

		// Writes data straight to an instance through updateData; no task, command or
		// repeat-handling check is involved.
		APIResult<Void> result = new APIResult<Void>();
		try {
			try {
				bpmTaskActionService.updateData(saveVo.getInstId(), saveVo.getData());
				result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.saveAction"));
			} catch (Exception e) {
				setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
			}

			return result;
		} finally {
		}
	}

	@ApiOperation(value = "流程动作-异步保存", notes = "流程动作-异步保存", hidden = true, extensions = { @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")) })
	@Signature
	@Override
	public APIResult<Void> saveAsync(@ApiParam(name = "saveVo", value = "保存动作参数对象", required = true) @RequestBody(required = true) BpmActionSaveVo saveVo) {

		// Async save with the same command as save and no count check.
		APIResult<Void> result = new APIResult<Void>();

		try {

			IbpsTaskFinishCmd cmd = this.getCmd(saveVo.getTaskId(), null, NodeStatus.SAVE.getKey(), null, null, saveVo.getData(), null, null, null, 0, null, null, null, saveVo.getVariableMap(), saveVo
					.getIsSaveBusinessData());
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

    /**
     * 完成任务处理。
     */
    @Override
    @ApiOperation(value = "流程动作-撤销", notes = "流程动作-撤销", extensions = {@Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y"))})
    @Signature
    public APIResult<Void> revoke(@ApiParam(name = "revokeVo", value = "撤销动作参数对象", required = true) @RequestBody BpmActionRevokeVo revokeVo) {
        // Revokes through a task: the command carries back-hand mode and destination, the
        // destination counting because getCmd honours it for revoke and reject; no form data or
        // node users are sent.
        APIResult<Void> result = new APIResult<Void>();
        IHandlerValidator<UniqueHandlerValidation> validator = null;
        String uuid = UniqueIdUtil.getId();
        String msg = "stop watch revoke";
        StopWatchUtil.initAndStartLocal(uuid, Level.DEBUG, msg, "getCmd");
        try {
            IbpsTaskFinishCmd cmd = getCmd(revokeVo.getTaskId(), null, revokeVo.getActionName(), null, revokeVo.getOpinion(), null, null, null, null, 0, null, revokeVo.getBackHandMode(), revokeVo.getDestination(), revokeVo.getVariableMap(), revokeVo.getIsSaveBusinessData());
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }
            // 非法数据验证
            StopWatchUtil.stopAndStartNewLocal(uuid, msg, "validationForCount");
            validator = BpmUtil.validationForCount(bpmTaskRepository);
            BpmUtil.validation(validator, new String[]{cmd.getTaskId()});

            StopWatchUtil.stopAndStartNewLocal(uuid, msg, "finishTask");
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
            // 验证数据处理
            HandlerValidationUtil.processAfterInvoke(validator);
            StopWatchUtil.stopAndPrintLocal(uuid, msg);
        }
        return result;
    }

    /**
     * 完成任务处理（异步）。
     */
    @Override
    @ApiOperation(value = "流程动作-异步撤销", notes = "流程动作-异步撤销", hidden = true, extensions = {@Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y"))})
    @Signature
    public APIResult<Void> revokeAsync(@ApiParam(name = "revokeVo", value = "撤销动作参数对象", required = true) @RequestBody BpmActionRevokeVo revokeVo) {
        // Async revoke without the count check; failures become the generic task error.
        APIResult<Void> result = new APIResult<Void>();
        try {
            // Like revoke, the asynchronous revoke passes the requested back-hand mode.
            IbpsTaskFinishCmd cmd = getCmd(revokeVo.getTaskId(), null, revokeVo.getActionName(), null, revokeVo.getOpinion(), null, null, null, null, 0, null, revokeVo.getBackHandMode(), revokeVo.getDestination(), revokeVo.getVariableMap(), revokeVo.getIsSaveBusinessData());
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


    /**
     * 完成任务处理。
     */
    @Override
    @ApiOperation(value = "流程动作-反对", notes = "流程动作-反对", extensions = {@Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y"))})
    @Signature
    public APIResult<Void> oppose(@ApiParam(name = "opposeVo", value = "反对动作参数对象", required = true) @RequestBody BpmActionOpposeVo opposeVo) {
        // Opposes one task with the same fields as agree, without timing; the count check runs
        // before finishing.
        APIResult<Void> result = new APIResult<Void>();
        IHandlerValidator<UniqueHandlerValidation> validator = null;
        try {
            IbpsTaskFinishCmd cmd = getCmd(opposeVo.getTaskId(), null, opposeVo.getActionName(), null, opposeVo.getOpinion(), opposeVo.getData(), opposeVo.getNodeUsers(), null, null, opposeVo.getVersion(), opposeVo.getDirectHandlerSign(), null, opposeVo.getDestination(), opposeVo.getVariableMap(), opposeVo.getIsSaveBusinessData());
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }

            // 非法数据验证
            validator = BpmUtil.validationForCount(bpmTaskRepository);
            BpmUtil.validation(validator, new String[]{cmd.getTaskId()});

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
            // 验证数据处理
            HandlerValidationUtil.processAfterInvoke(validator);
        }
        return result;
    }


    /**
     * 完成任务处理（异步）。
     */
    @Override
    @ApiOperation(value = "流程动作-异步反对", notes = "流程动作-异步反对", hidden = true, extensions = {@Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y"))})
    @Signature
    public APIResult<Void> opposeAsync(@ApiParam(name = "opposeVo", value = "反对动作参数对象", required = true) @RequestBody BpmActionOpposeVo opposeVo) {
        // Async oppose with no count check and only the generic error state.
        APIResult<Void> result = new APIResult<Void>();
        try {
            IbpsTaskFinishCmd cmd = getCmd(opposeVo.getTaskId(), null, opposeVo.getActionName(), null, opposeVo.getOpinion(), opposeVo.getData(), opposeVo.getNodeUsers(), null, null, opposeVo.getVersion(), opposeVo.getDirectHandlerSign(), null, opposeVo.getDestination(), opposeVo.getVariableMap(), opposeVo.getIsSaveBusinessData());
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

    /**
     * 完成任务处理。
     */
    @Override
    @ApiOperation(value = "流程动作-批量反对", notes = "流程动作-批量反对", extensions = {@Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y"))})
    @Signature
    public APIResult<Void> opposeBatch(@ApiParam(name = "opposeBatchVo", value = "反对动作参数对象", required = true) @RequestBody BpmActionOpposeBatchVo opposeBatchVo) {
        // Batch oppose: ids come from taskIds, each passes the batch check, then finishTasks
        // handles them together.
        APIResult<Void> result = new APIResult<Void>();
        IHandlerValidator<UniqueHandlerValidation> validator = null;
        try {
            IbpsTaskFinishCmd cmd = getCmd(null, opposeBatchVo.getTaskIds(), opposeBatchVo.getActionName(), null, opposeBatchVo.getOpinion(), opposeBatchVo.getData(), opposeBatchVo.getNodeUsers(), null, null, opposeBatchVo.getVersion(), opposeBatchVo.getDirectHandlerSign(), null, opposeBatchVo.getDestination(), opposeBatchVo.getVariableMap(), opposeBatchVo.getIsSaveBusinessData());
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskIds());
            }

            // 非法数据验证
            validator = BpmUtil.validationForBatch(bpmTaskRepository);
            BpmUtil.validation(validator, cmd.getTaskIds().split(","));

            bpmTaskActionService.finishTasks(cmd);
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
            // 验证数据处理
            HandlerValidationUtil.processAfterInvoke(validator);
        }
        return result;
    }

    /**
     * 完成任务处理（异步）。
     */
    @Override
    @ApiOperation(value = "流程动作-异步批量反对", notes = "流程动作-异步批量反对", hidden = true, extensions = {@Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y"))})
    @Signature
    public APIResult<Void> opposeBatchAsync(@ApiParam(name = "opposeBatchVo", value = "反对动作参数对象", required = true) @RequestBody BpmActionOpposeBatchVo opposeBatchVo) {
        // Async batch oppose with no check and only the generic error state.
        APIResult<Void> result = new APIResult<Void>();
        try {
            IbpsTaskFinishCmd cmd = getCmd(null, opposeBatchVo.getTaskIds(), opposeBatchVo.getActionName(), null, opposeBatchVo.getOpinion(), opposeBatchVo.getData(), opposeBatchVo.getNodeUsers(), null, null, opposeBatchVo.getVersion(), opposeBatchVo.getDirectHandlerSign(), null, opposeBatchVo.getDestination(), opposeBatchVo.getVariableMap(), opposeBatchVo.getIsSaveBusinessData());
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskIds());
            }
            bpmTaskActionService.finishTasksAsync(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }
        return result;
    }

    /**
     * 完成任务处理。
     */
    @Override
    @ApiOperation(value = "流程动作-弃权", notes = "流程动作-弃权", extensions = {@Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y"))})
    @Signature
    public APIResult<Void> abandon(@ApiParam(name = "abandonVo", value = "弃权动作参数对象", required = true) @RequestBody BpmActionAbandonVo abandonVo) {
        // Abandons one task with the agree-style fields and the count check.
        APIResult<Void> result = new APIResult<Void>();
        IHandlerValidator<UniqueHandlerValidation> validator = null;
        try {
            IbpsTaskFinishCmd cmd = getCmd(abandonVo.getTaskId(), null, abandonVo.getActionName(), null, abandonVo.getOpinion(), abandonVo.getData(), abandonVo.getNodeUsers(), null, null, abandonVo.getVersion(), abandonVo.getDirectHandlerSign(), null, abandonVo.getDestination(), abandonVo.getVariableMap(), abandonVo.getIsSaveBusinessData());
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }
            // 非法数据验证
            validator = BpmUtil.validationForCount(bpmTaskRepository);
            BpmUtil.validation(validator, new String[]{cmd.getTaskId()});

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
            // 验证数据处理
            HandlerValidationUtil.processAfterInvoke(validator);
        }
        return result;
    }

    @ApiOperation(value = "流程动作-异步弃权", notes = "流程动作-异步弃权", hidden = true, extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> abandonAsync(@ApiParam(name = "abandonVo", value = "弃权动作参数对象", required = true) @RequestBody(required = true) BpmActionAbandonVo abandonVo) {
        // Async abandon with no check and only the generic error state.
        APIResult<Void> result = new APIResult<>();
        try {
            IbpsTaskFinishCmd cmd = getCmd(abandonVo.getTaskId(), null, abandonVo.getActionName(), null, abandonVo.getOpinion(), abandonVo.getData(), abandonVo.getNodeUsers(), null, null, abandonVo.getVersion(), abandonVo.getDirectHandlerSign(), null, abandonVo.getDestination(), abandonVo.getVariableMap(), abandonVo.getIsSaveBusinessData());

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


    @ApiOperation(value = "流程动作-触发流程", notes = "流程动作-触发流程", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})
    })
    @Signature
    public APIResult<Void> trigger(@ApiParam(name = "triggerVo", value = "触发流程参数对象", required = true) @RequestBody(required = true) BpmActionTriggerVo triggerVo) {
        // Triggers a flow from a task: the command carries action alias, trigger mode and trigger
        // users; no repeat-handling check runs, and every failure is the generic task error.
        APIResult<Void> result = new APIResult<>();
        try {
            IbpsTaskFinishCmd cmd = getCmd(triggerVo.getTaskId(), null, triggerVo.getActionName(), triggerVo.getActionAlias(), null, triggerVo.getData(), null, triggerVo.getTriggerMultiInstance(), triggerVo.getTriggerUsers(), 0, null, null, triggerVo.getDestination(), triggerVo.getVariableMap(), triggerVo.getIsSaveBusinessData());

            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }

            bpmTaskActionService.finishTask(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.complete"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }

        return result;
    }

    @ApiOperation(value = "流程动作-异步触发流程", notes = "流程动作-异步触发流程", hidden = true, extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> triggerAsync(@ApiParam(name = "triggerVo", value = "触发流程参数对象", required = true) @RequestBody(required = true) BpmActionTriggerVo triggerVo) {
        // Async trigger with the same command as trigger.
        APIResult<Void> result = new APIResult<>();
        try {
            IbpsTaskFinishCmd cmd = getCmd(triggerVo.getTaskId(), null, triggerVo.getActionName(), triggerVo.getActionAlias(), null, triggerVo.getData(), null, triggerVo.getTriggerMultiInstance(), triggerVo.getTriggerUsers(), 0, null, null, triggerVo.getDestination(), triggerVo.getVariableMap(), triggerVo.getIsSaveBusinessData());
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

    @ApiOperation(value = "流程动作-驳回", notes = "流程动作-驳回", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> reject(@ApiParam(name = "rejectVo", value = "驳回参数对象", required = true) @RequestBody(required = true) BpmActionRejectVo rejectVo) {
        // Rejects one task: the destination field counts because the action is reject, back-hand
        // mode is passed on, and no node users are sent; count check and timing as in agree.
        APIResult<Void> result = new APIResult<>();

        IHandlerValidator<UniqueHandlerValidation> validator = null;

        String localId = UniqueIdUtil.getId();
        String step = "stop watch reject";
        StopWatchUtil.initAndStartLocal(localId, Level.DEBUG, step, "getCmd");

        try {
            IbpsTaskFinishCmd cmd = getCmd(rejectVo.getTaskId(), null, rejectVo.getActionName(), null, rejectVo.getOpinion(), rejectVo.getData(), null, null, null, rejectVo.getVersion(), null, rejectVo.getBackHandMode(), rejectVo.getDestination(), rejectVo.getVariableMap(), rejectVo.getIsSaveBusinessData());
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }

            StopWatchUtil.stopAndStartNewLocal(localId, step, "validationForCount");
            validator = BpmUtil.validationForCount(bpmTaskRepository);
            BpmUtil.validation(validator, new String[]{cmd.getTaskId()});

            StopWatchUtil.stopAndStartNewLocal(localId, step, "finishTask");
            bpmTaskActionService.finishTask(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.complete"));
        } catch (LockedTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
        } catch (SuspendException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
        } catch (PermissionException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
        } catch (NoTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
        } catch (HandlingTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        } finally {
            HandlerValidationUtil.processAfterInvoke(validator);

            StopWatchUtil.stopAndPrintLocal(localId, step);
        }
        return result;
    }

    @ApiOperation(value = "流程动作-异步驳回", notes = "流程动作-异步驳回", hidden = true, extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> rejectAsync(@ApiParam(name = "rejectVo", value = "驳回参数对象", required = true) @RequestBody(required = true) BpmActionRejectVo rejectVo) {
        // Async reject with the same command as reject and no count check.
        APIResult<Void> result = new APIResult<>();
        try {
            IbpsTaskFinishCmd cmd = getCmd(rejectVo.getTaskId(), null, rejectVo.getActionName(), null, rejectVo.getOpinion(), rejectVo.getData(), null, null, null, rejectVo.getVersion(), null, rejectVo.getBackHandMode(), rejectVo.getDestination(), rejectVo.getVariableMap(), rejectVo.getIsSaveBusinessData());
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

    @ApiOperation(value = "流程动作-驳回发起人", notes = "流程动作-驳回发起人", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> rejectToStarter(@ApiParam(name = "rejectStarterVo", value = "驳回发起人参数对象", required = true) @RequestBody(required = true) BpmActionRejectStarterVo rejectStarterVo) {
        // Reject to the starter: runs the gateway check on the task before the command is built,
        // then the usual count check and finish.
        APIResult<Void> result = new APIResult<>();

        IHandlerValidator<UniqueHandlerValidation> validator = null;
        try {
            BpmUtil.validationBetweenParallelOrInclusiveGateway(rejectStarterVo.getTaskId());

            IbpsTaskFinishCmd cmd = getCmd(rejectStarterVo.getTaskId(), null, rejectStarterVo.getActionName(), null, rejectStarterVo.getOpinion(), rejectStarterVo.getData(), null, null, null, rejectStarterVo.getVersion(), null, rejectStarterVo.getBackHandMode(), rejectStarterVo.getDestination(), rejectStarterVo.getVariableMap(), rejectStarterVo.getIsSaveBusinessData());
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }

            validator = BpmUtil.validationForCount(bpmTaskRepository);
            BpmUtil.validation(validator, new String[]{cmd.getTaskId()});
            bpmTaskActionService.finishTask(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.complete"));
        } catch (LockedTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
        } catch (SuspendException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
        } catch (PermissionException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
        } catch (NoTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
        } catch (HandlingTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        } finally {
            HandlerValidationUtil.processAfterInvoke(validator);
        }
        return result;
    }

    @ApiOperation(value = "流程动作-异步驳回发起人", notes = "流程动作-异步驳回发起人", hidden = true, extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> rejectToStarterAsync(@ApiParam(name = "rejectStarterVo", value = "驳回发起人参数对象", required = true) @RequestBody(required = true) BpmActionRejectStarterVo rejectStarterVo) {
        // Async reject to starter; neither the gateway check nor the count check runs here.
        APIResult<Void> result = new APIResult<>();
        try {
            IbpsTaskFinishCmd cmd = getCmd(rejectStarterVo.getTaskId(), null, rejectStarterVo.getActionName(), null, rejectStarterVo.getOpinion(), rejectStarterVo.getData(), null, null, null, rejectStarterVo.getVersion(), null, rejectStarterVo.getBackHandMode(), rejectStarterVo.getDestination(), rejectStarterVo.getVariableMap(), rejectStarterVo.getIsSaveBusinessData());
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

    @ApiOperation(value = "流程动作-驳回上一步", notes = "流程动作-驳回上一步", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> rejectToPrevious(@ApiParam(name = "rejectPreviousVo", value = "驳回上一步参数对象", required = true) @RequestBody(required = true) BpmActionRejectPreviousVo rejectPreviousVo) {
        // Reject to the previous step, with the count check and no gateway check.
        APIResult<Void> result = new APIResult<>();

        // 验证
        IHandlerValidator<UniqueHandlerValidation> validator = null;
        try {
            IbpsTaskFinishCmd cmd = getCmd(rejectPreviousVo.getTaskId(), null, rejectPreviousVo.getActionName(), null, rejectPreviousVo.getOpinion(), rejectPreviousVo.getData(), null, null, null, rejectPreviousVo.getVersion(), null, rejectPreviousVo.getBackHandMode(), rejectPreviousVo.getDestination(), rejectPreviousVo.getVariableMap(), rejectPreviousVo.getIsSaveBusinessData());
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }

            validator = BpmUtil.validationForCount(bpmTaskRepository);
            BpmUtil.validation(validator, new String[]{cmd.getTaskId()});

            bpmTaskActionService.finishTask(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.complete"));
        } catch (LockedTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
        } catch (SuspendException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
        } catch (PermissionException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
        } catch (NoTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
        } catch (HandlingTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        } finally {
            HandlerValidationUtil.processAfterInvoke(validator);
        }
        return result;
    }

	@ApiOperation(value = "流程动作-异步驳回上一步", notes = "流程动作-异步驳回上一步", hidden = true, extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> rejectToPreviousAsync(@ApiParam(name = "rejectPreviousVo", value = "驳回上一步参数对象", required = true) @RequestBody(required = true) BpmActionRejectPreviousVo rejectPreviousVo) {
		// Async reject to previous step, without the count check.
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
		// Lists tasks for the userId request parameter, or for the current user when it is empty,
		// matching them against that user's party groups; a failed group lookup returns its state
		// and cause.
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
			// The entities are converted into the group map the repository query takes for that
			// user.
			Map<String, String> groups = PartyUtil.convertGroupList(pes, userId);
			List<BpmTaskPo> bpmTaskList = bpmTaskRepository.queryByUser(userId, groups, queryFilter);
			APIPageList<BpmTaskPo> pageList = getAPIPageList(bpmTaskList);
			result.setData(pageList);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	// Hides delegation when the definition forbids transfer, or when it allows transfer but the
	// task has a running change record; delegation shows only for an allowing definition with no
	// running change.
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

	// Registers the submitted business data with BpmnContextUtil before path calculation: one
	// command for the top instance and, for a task in a sub-instance, a second for the task's own
	// instance, both carrying the business object map under bo_inst_.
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
		// A definition with no bound business object leaves the map empty, so the commands carry
		// only the raw data.
		if (StringUtil.isNotBlank(key)) { // 如果流程绑定了实体

			String saveType = boDef.getSaveType(); // 数据保存类型
			dataObject = bpmBoService.getDataObjectModelByInst(topInstance);// 根据实例信息获取实体
			// The "instance" save type builds a new data object from the submitted JSON and grafts
			// its definition and data onto the existing object, whose id becomes the first
			// business link's key ("" when none); other types merge the new data into the existing
			// object.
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
				// A failed creation throws with the service's state and cause.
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
				// The map is keyed by the business object's code.
				map.put(dataObject.getBoDef().getCode(), dataObject);
			}
		}

		IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();
		cmd.setInstId(topInstance.getId());
		cmd.setBusData(busData);
		cmd.addTransitVars("bo_inst_", map);

		BpmnContextUtil.setActionCmd(cmd);

		// Ids compare case-insensitively; a task in the top instance gets only the first command.
		if (!task.getProcInstId().equalsIgnoreCase(topInstance.getId())) {

			cmd = new IbpsTaskFinishCmd();
			cmd.setInstId(task.getProcInstId());
			cmd.setBusData(busData);
			cmd.addTransitVars("bo_inst_", map);

			BpmnContextUtil.setActionCmd(cmd);
		}
	}

	// Central builder for the body-based actions: fills user, request, jump and trigger fields,
	// chooses a destination, extracts a form opinion, and for a single taskId loads the task to
	// set data mode, form options, variables and business key. Batch calls with taskIds only skip
	// that lookup.
	private IbpsTaskFinishCmd getCmd(String taskId, String taskIds, String actionName, String actionAlias, String opinion, String busData, String nodeUsers, String triggerMultiInstance, String triggerUsers, int pageVersion, String directHandlerSign, String backHandMode, String requestDestination, Map<String, String> varMap, Boolean isSaveBusinessData) {
		String jumpType = "common";
		String destination = "";

		// Only the first nodeUsers entry counts; it must list executors unless its nodeId is an
		// automatic node of the task's definition.
		if (StringUtil.isNotBlank(nodeUsers)) {
			List<Map> nodeUserList = JacksonUtil.getDTOList(nodeUsers, Map.class);
			if (BeanUtils.isNotEmpty(nodeUserList)) {
				Object jt = nodeUserList.get(0).get("jumpType");
				Object nid = nodeUserList.get(0).get("nodeId");
				jumpType = jt == null ? "" : jt.toString();
				destination = nid == null ? "" : nid.toString();

				Object executors = nodeUserList.get(0).get("executors");
				boolean isAutomaticNode = isAutomaticNode(taskId, destination);

				if (BeanUtils.isEmpty(executors) && !isAutomaticNode) {
					throw new BaseException(StateEnum.ERROR_BPMN_TASK_NO_USER.getCode(), StateEnum.ERROR_BPMN_TASK_NO_USER.getText());
				}
			}
		}

		IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();
		// 将当前请求信息传给异步执行的线程
		cmd.setServletRequestAttributes((ServletRequestAttributes) RequestContextHolder.getRequestAttributes());
		// The logging MDC is copied too, so log lines written while the command runs elsewhere
		// keep the request's context.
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

		// jumpType is "common" unless a nodeUsers entry was read, which sets it to that entry's
		// value or "".
		cmd.setJumpType(jumpType);
		cmd.setNodeUsers(nodeUsers);
		cmd.setTriggerMultiInstance(triggerMultiInstance);
		cmd.setTriggerUsers(triggerUsers);
		cmd.setBackHandMode(backHandMode);
		cmd.setDirectHandlerSign(directHandlerSign);

		// taskId wins when both are given; with neither, the command has no task ids.
		if (StringUtil.isNotBlank(taskId)) {
			cmd.setTaskId(taskId);
		} else if (StringUtil.isNotBlank(taskIds)) {
			// 表示没有页面
			cmd.setTaskIds(taskIds);
			// Batch commands also skip the task lookup below, so they carry no data mode,
			// variables or business key.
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

		// Reject and revoke take requestDestination when non-blank; other actions ignore that
		// argument, and only a select or free nodeUsers entry can set their destination.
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

		// Single-task path: a missing task throws NoTaskException, and the data settings apply
		// only when busData is non-blank, as in getCmdFromRequest.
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
				cmd.setBusData(cmd.getBusData() != null ? cmd.getBusData() : busData);
			}
			// 流程流转变量设置
			Map<String, Object> vars = getTaskVars(po.getProcDefId(), po.getNodeId(), varMap);
			cmd.setVariables(vars);
			cmd.setBusinessKey(bpmInst.getBizKey());
		}
		// The save-business-data flag is attached to every command, batch or single.
		BpmCmdVariableUtil.setIsSaveBusinessData(cmd, isSaveBusinessData);
		return cmd;
	}

	/**
	 * 校验节点是否为自动节点
	 */
	private boolean isAutomaticNode(String taskId, String requestDestination) {
		// True only when requestDestination equals the id of an automatic node in the task's
		// definition; an unknown task gives false.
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

	// Map-based counterpart of the request-based getTaskVars: a node with no definitions gives an
	// empty map, else BpmCmdVariableUtil fills it from varMap.
	private Map<String, Object> getTaskVars(String procDefId, String nodeId, Map<String, String> varMap) {
		List<IBpmVariableDefine> list = bpmDefineService.getVariableDefs(procDefId, nodeId);
		Map<String, Object> params = new HashMap<>();
		if (BeanUtils.isEmpty(list))
			return params;

		params = BpmCmdVariableUtil.setGlobalVariable(varMap, list, params);
		return params;
	}

	// Decorates listed tasks with lookups done once per list, not per task: instances for
	// creators, employees for avatars, definitions for icons, and per-instance reject, reminder
	// and suspend counts; an empty list is left alone.
	private void setBpmReceivedMessage(List<BpmTaskPo> list,String userId,Boolean logicSwitch) {
		if (BeanUtils.isNotEmpty(list)) {
			Set<String> taskCreatorIds = new HashSet();
			Set<String> procDefIds = new HashSet();
			Set<String> procInstIds = new HashSet();
			// Reject counts cover all three reject actions: plain, to previous step and to start.
			List<String> actionTypes = new ArrayList<>();
			actionTypes.add(ActionType.REJECT.getKey());
			actionTypes.add(ActionType.REJECT_TO_PREVIOUS.getKey());
			actionTypes.add(ActionType.REJECT_TO_START.getKey());
			for (BpmTaskPo bpmTaskPo : list) {
				procDefIds.add(bpmTaskPo.getProcDefId());
				procInstIds.add(bpmTaskPo.getProcInstId());
			}
			List<String> instIds = new ArrayList<>(procInstIds);
			//查询流程创建人
			Map<String,BpmInstPo> instMap =  bpmProcInstRepository.findByIdsAsMap(instIds);
			// A task whose instance is missing from the batch result gets no creator id, and so no
			// avatar.
			if (BeanUtils.isNotEmpty(instMap)){
				for (BpmTaskPo bpmTaskPo : list) {
					String procInstId = bpmTaskPo.getProcInstId();
					BpmInstPo instPo = instMap.get(procInstId);
					if (instMap.containsKey(procInstId) && BeanUtils.isNotEmpty(instPo)) {
						bpmTaskPo.setInstCreatorId(instPo.getCreateBy());
						taskCreatorIds.add(instPo.getCreateBy());
					}
				}
			}
			//查询用户信息（头像）
			Map<String, PartyEmployeePo> usrInfoMap = new HashMap<>();
			if(BeanUtils.isNotEmpty(taskCreatorIds)){
				com.lc.ibps.org.vo.IdKeyVo idKeyVo = new com.lc.ibps.org.vo.IdKeyVo();
				idKeyVo.setIds(new ArrayList<>(taskCreatorIds));
				APIResult<Map<String, PartyEmployeePo>> userResult = partyEmployeeService.findByIdsAsMap(idKeyVo);
				if(userResult.isSuccess()){
					usrInfoMap = userResult.getData();
				}
			}
			Map<String,BpmDefinePo> bpmDefinePoMap = bpmDefineRepository.findBpmDefineMessageByIds(new ArrayList<>(procDefIds));
			Map<String, Integer> rejectTimesMap = bpmApproveRepository.getActionTimesByProcInstIds(instIds,actionTypes);
			// Reminder counts are those of the given user, which query passes as the current user.
			Map<String, Integer> reminderTimesMap = bpmTaskReminderRecRepository.findRemindTimesByUserId(userId,instIds);
			Map<String,Integer> suspendRecordsMaps = bpmOperLogRepository.findRecordsByInstIdsOperType(instIds,ProcInstStatus.STATUS_SUSPEND.getKey());

			for (BpmTaskPo bpmTaskPo : list) {
				String procInstId = bpmTaskPo.getProcInstId();
				PartyEmployeePo employeePo = usrInfoMap.get(bpmTaskPo.getInstCreatorId());
				BpmDefinePo bpmDefinePo = bpmDefinePoMap.get(bpmTaskPo.getProcDefId());
				if(BeanUtils.isNotEmpty(bpmDefinePo)) {
					bpmTaskPo.setIcon(bpmDefinePo.getIcon());
					bpmTaskPo.setIconBgColor(bpmDefinePo.getIconBgColor());
				}
				if(BeanUtils.isNotEmpty(employeePo)) {
					bpmTaskPo.setInstCreatorAvatar(employeePo.getPhoto());
				}
				// With logicSwitch on, a reminder count ends the task's decoration, so reject and
				// suspend counts are skipped; a reject count likewise skips suspend. Example:
				// reminders 2 and rejects 1 give only remindTimes 2 when on, both when off.
				if(BeanUtils.isNotEmpty(reminderTimesMap) && reminderTimesMap.containsKey(procInstId)){
					bpmTaskPo.setRemindTimes(reminderTimesMap.get(procInstId));
					if (logicSwitch) continue;
				}
				if(BeanUtils.isNotEmpty(rejectTimesMap) && rejectTimesMap.containsKey(procInstId)){
					bpmTaskPo.setRejectTimes(rejectTimesMap.get(procInstId));
					if (logicSwitch) continue;
				}
				// Suspend counts are set only for tasks whose own state is SUSPEND.
				if(BeanUtils.isNotEmpty(suspendRecordsMaps) && bpmTaskPo.getSuspendState().equals(BpmTaskPo.SUSPEND) && suspendRecordsMaps.containsKey(procInstId)) {
					bpmTaskPo.setSuspendTimes(suspendRecordsMaps.get(procInstId));
				}
			}
		}
	}

	@ApiOperation(value = "通知填报人更新", notes = "通知填报人更新", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Signature
	public APIResult<Void> informUpdateAtta(
			@ApiParam(name = "vo", value = "通知填报人更新动作参数对象", required = true) @RequestBody(required = true) @Valid BpmActionInformUpdateAttaVo vo) {
		// Sends the inform-update-attachment action for one task with only variables from the
		// request and save-business-data false; the count check takes the single id, and every
		// failure is the generic task error.
		APIResult<Void> result = new APIResult<>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		String localId = UniqueIdUtil.getId();
		String step = "stop watch inform";
		StopWatchUtil.initAndStartLocal(localId, Level.DEBUG, step, "getCmd");
		try {
			IbpsTaskFinishCmd cmd = getCmd(vo.getTaskId(), null, NodeStatus.INFORM_UPDATE_ATTA.getKey(), null, null,
					null, null, null, null, 0, null, null, null, vo.getVariableMap(), false);
			StopWatchUtil.stopAndStartNewLocal(localId, step, "validationForCount");
			validator = BpmUtil.validationForCount(bpmTaskRepository);
			BpmUtil.validation(validator, cmd.getTaskId());
			StopWatchUtil.stopAndStartNewLocal(localId, step, "finishTask");
			bpmTaskActionService.finishTask(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.informUpdateAtta"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		} finally {
			HandlerValidationUtil.processAfterInvoke(validator);
			StopWatchUtil.stopAndPrintLocal(localId, step);
		}
		return result;
	}

	@ApiOperation(value = "通知填报人更新", notes = "通知填报人更新", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Signature
	public APIResult<Void> informUpdateAttaAsync(
			@ApiParam(name = "vo", value = "通知填报人更新动作参数对象", required = true) @RequestBody(required = true) @Valid BpmActionInformUpdateAttaVo vo) {
		// Async inform-update-attachment with the same command and no count check.
		APIResult<Void> result = new APIResult<>();
		try {
			IbpsTaskFinishCmd cmd = getCmd(vo.getTaskId(), null, NodeStatus.INFORM_UPDATE_ATTA.getKey(), null, null,
					null, null, null, null, 0, null, null, null, vo.getVariableMap(), false);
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

	@ApiOperation(value = "上传附件", notes = "上传附件", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Signature
	public APIResult<Void> uploadAtta(
			@ApiParam(name = "bpmUploadAttaVo", value = "附件参数对象", required = true) @RequestBody(required = true) @Valid BpmUploadAttaVo bpmUploadAttaVo) {
		// Submits the upload-attachment action: the attachment list is serialized to JSON on the
		// command, with no variables and no repeat-handling check.
		APIResult<Void> result = new APIResult<>();
		try {
			IbpsTaskFinishCmd cmd = getCmd(bpmUploadAttaVo.getTaskId(), null, NodeStatus.UPLOAD_ATTA.getKey(), null,
					null, null, null, null, null, 0, null, null, null, null, false);
			cmd.setAttachments(JacksonUtil.toJsonString(bpmUploadAttaVo.getBpmInstAttachmentVos()));
			bpmTaskActionService.finishTask(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.uploadAtta"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(),
					e);
		}
		return result;
	}

	@ApiOperation(value = "上传附件", notes = "上传附件", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Signature
	public APIResult<Void> uploadAttaAsync(
			@ApiParam(name = "bpmUploadAttaVo", value = "附件参数对象", required = true) @RequestBody(required = true) @Valid BpmUploadAttaVo bpmUploadAttaVo) {
		// Async upload with the same command as uploadAtta.
		APIResult<Void> result = new APIResult<>();
		try {
			IbpsTaskFinishCmd cmd = getCmd(bpmUploadAttaVo.getTaskId(), null, NodeStatus.UPLOAD_ATTA.getKey(), null,
					null, null, null, null, null, 0, null, null, null, null, false);
			cmd.setAttachments(JacksonUtil.toJsonString(bpmUploadAttaVo.getBpmInstAttachmentVos()));
			bpmTaskActionService.finishTaskAsync(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "更新执行人", notes = "更新执行人", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Signature
	public APIResult<Void> updateExecutor(
			@ApiParam(name = "taskIds", value = "任务ID集合", required = true) @RequestBody(required = true) List<String> taskIds) {
		// Recomputes the executors of the given tasks through BpmTaskUpdateExecutorsUtil.
		APIResult<Void> result = new APIResult<>();
		try {
			BpmTaskUpdateExecutorsUtil.automaticallyUpdateExecutors(taskIds);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.updateExecutor"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "获取系统对应的业务表单下的节点", notes = "获取系统对应的业务表单下的节点")
	@Signature
	public APIResult<List<String>> nodeOfSystemBiz(
			@ApiParam(name = "sysAlias", value = "系统别名", required = true) @RequestParam(name = "sysAlias", required = true) String sysAlias,
			@ApiParam(name = "bizForm", value = "业务表单", required = true) @RequestParam(name = "bizForm", required = true) String bizForm) {
		// Collects definition ids from instances of the given system alias and business form, then
		// returns the node names across those definitions.
		APIResult<List<String>> result = new APIResult<>();
		try {
			List<String> procDefIds = bpmProcInstRepository.findProcDefIdsBySysAliasBizForm(sysAlias, bizForm);
			List<String> nodeNames = bpmDefineReader.findAllNodeName(procDefIds);
			result.setData(nodeNames);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}
}
