package com.lc.ibps.bpmn.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.monitor.StopWatchUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.bpmn.api.IBpmTaskMgrService;
import com.lc.ibps.bpmn.api.IBpmTaskService;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmApproveRepository;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmOperLogRepository;
import com.lc.ibps.bpmn.repository.BpmTaskReminderRecRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.BpmUtil;
import com.lc.ibps.bpmn.vo.BpmActionInformUpdateAttaVo;
import com.lc.ibps.bpmn.vo.BpmUploadAttaVo;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.org.api.IPartyEmployeeService;
import com.lc.ibps.org.party.persistence.entity.PartyEmployeePo;
import com.lc.ibps.utils.BpmTaskUpdateExecutorsUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Service-side task operations: inform-update and upload actions in sync and async forms, executor
 * updates and node-name lookup. Each returns an APIResult instead of throwing.
 */
@Api(tags = "流程任务", value = "流程任务控制类")
@Service
public class BpmTaskProvider extends GenericProvider implements IBpmTaskService,IBpmTaskMgrService {

	private static Logger logger = LoggerFactory.getLogger(BpmTaskProvider.class);

	@Resource
	@Lazy
	private BpmTaskRepository bpmTaskRepository;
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
	private IBpmDefineReader bpmDefineReader;
	@Resource
	@Lazy
	private BpmTaskActionService bpmTaskActionService;
	@Resource
	@Lazy
	private BpmInstRepository bpmProcInstRepository;
	@Autowired
	@Lazy
	private IPartyEmployeeService partyEmployeeService;
	@Autowired
	@Lazy
	private BpmOperLogRepository bpmOperLogRepository;

	/**
	 * Fills display fields on each task in place: icon, creator avatar, reminder, reject and
	 * suspend counts. A null or empty list is left untouched. Counts are keyed by process
	 * instance, so tasks of the same instance get the same numbers.
	 */
	private void setBpmReceivedMessage(List<BpmTaskPo> list,String userId,Boolean logicSwitch) {
		if (BeanUtils.isNotEmpty(list)) {
			Set<String> taskCreatorIds = new HashSet();
			Set<String> procDefIds = new HashSet();
			Set<String> procInstIds = new HashSet();
			List<String> actionTypes = new ArrayList<>();
			actionTypes.add(ActionType.REJECT.getKey());
			actionTypes.add(ActionType.REJECT_TO_PREVIOUS.getKey());
			actionTypes.add(ActionType.REJECT_TO_START.getKey());
			for (BpmTaskPo bpmTaskPo : list) {
				procDefIds.add(bpmTaskPo.getProcDefId());
				procInstIds.add(bpmTaskPo.getProcInstId());
			}
			// The set removes duplicate instance ids. This one list feeds all four count and
			// creator lookups.
			List<String> instIds = new ArrayList<>(procInstIds);
			//查询流程创建人
			Map<String,BpmInstPo> instMap =  bpmProcInstRepository.findByIdsAsMap(instIds);
			if (BeanUtils.isNotEmpty(instMap)){
				for (BpmTaskPo bpmTaskPo : list) {
					String procInstId = bpmTaskPo.getProcInstId();
					BpmInstPo instPo = instMap.get(procInstId);
					// Only tasks whose instance was found get a creator id. Others keep their
					// current value, which then drives the avatar lookup below.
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
			// The reject count adds up all three reject action types listed above for each
			// instance.
			Map<String, Integer> rejectTimesMap = bpmApproveRepository.getActionTimesByProcInstIds(instIds,actionTypes);
			// Reminder counts are limited to the given user, unlike the other counts.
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
				if(BeanUtils.isNotEmpty(reminderTimesMap) && reminderTimesMap.containsKey(procInstId)){
					bpmTaskPo.setRemindTimes(reminderTimesMap.get(procInstId));
					// With logicSwitch true, each task gets at most one count. A reminder count
					// skips the reject and suspend counts, and a reject count skips the suspend
					// count. Unboxing means logicSwitch must not be null once a reminder or reject
					// entry matches.
					if (logicSwitch) continue;
				}
				if(BeanUtils.isNotEmpty(rejectTimesMap) && rejectTimesMap.containsKey(procInstId)){
					bpmTaskPo.setRejectTimes(rejectTimesMap.get(procInstId));
					if (logicSwitch) continue;
				}
				// Suspend times are set only for tasks whose own state is SUSPEND.
				// getSuspendState() must be non-null here whenever suspend records exist.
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
		APIResult<Void> result = new APIResult<>();
		// Stays null if getCmd throws, so the finally block may pass null to processAfterInvoke.
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		String localId = UniqueIdUtil.getId();
		String step = "stop watch inform";
		// Each stopAndStartNewLocal call below closes the previous phase and opens the named one.
		// The finally block prints the timings under localId.
		StopWatchUtil.initAndStartLocal(localId, Level.DEBUG, step, "getCmd");
		try {
			// The arguments are positional. Only the task id, the action key, 0 and the variable
			// map are supplied.
			IbpsTaskFinishCmd cmd = getCmd(vo.getTaskId(), null, NodeStatus.INFORM_UPDATE_ATTA.getKey(), null, null,
					null, null, null, null, 0, null, null, null, vo.getVariableMap(), false);
			StopWatchUtil.stopAndStartNewLocal(localId, step, "validationForCount");
			validator = BpmUtil.validationForCount(bpmTaskRepository);
			BpmUtil.validation(validator, cmd.getTaskId());
			StopWatchUtil.stopAndStartNewLocal(localId, step, "finishTask");
			bpmTaskActionService.finishTask(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.informUpdateAtta"));
		} catch (Exception e) {
			// Errors are never rethrown. They are reported through the result with the BPMN task
			// error code.
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		} finally {
			// Runs on both success and failure, so whatever the validator set up is released even
			// when finishing the task throws.
			HandlerValidationUtil.processAfterInvoke(validator);
			StopWatchUtil.stopAndPrintLocal(localId, step);
		}
		return result;
	}

	@ApiOperation(value = "通知填报人更新", notes = "通知填报人更新", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Signature
	public APIResult<Void> informUpdateAttaAsync(
			@ApiParam(name = "vo", value = "通知填报人更新动作参数对象", required = true) @RequestBody(required = true) @Valid BpmActionInformUpdateAttaVo vo) {
		// Unlike informUpdateAtta, this variant runs no count validation and no stop watch. It
		// reports with the generic submit message once the task is handed to finishTaskAsync.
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
		APIResult<Void> result = new APIResult<>();
		try {
			IbpsTaskFinishCmd cmd = getCmd(bpmUploadAttaVo.getTaskId(), null, NodeStatus.UPLOAD_ATTA.getKey(), null,
					null, null, null, null, null, 0, null, null, null, null, false);
			// The attachment list travels on the command as a JSON string.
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
		APIResult<Void> result = new APIResult<>();
		try {
			IbpsTaskFinishCmd cmd = getCmd(bpmUploadAttaVo.getTaskId(), null, NodeStatus.UPLOAD_ATTA.getKey(), null,
					null, null, null, null, null, 0, null, null, null, null, false);
			// Same as uploadAtta, but the task is finished through finishTaskAsync and the submit
			// message is returned.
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
		APIResult<Void> result = new APIResult<>();
		try {
			// Executor reassignment for every id in the list is done by
			// BpmTaskUpdateExecutorsUtil.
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
		APIResult<List<String>> result = new APIResult<>();
		try {
			// Definition ids come from process instances of this system alias and business form.
			// Only definitions that have instances contribute node names.
			List<String> procDefIds = bpmProcInstRepository.findProcDefIdsBySysAliasBizForm(sysAlias, bizForm);
			List<String> nodeNames = bpmDefineReader.findAllNodeName(procDefIds);
			result.setData(nodeNames);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

}
