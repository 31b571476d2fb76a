package com.lc.ibps.bpmn.provider;

import com.google.common.collect.Maps;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.core.entity.ResultMessage;
import com.lc.ibps.base.core.exception.PermissionException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmTaskMgrService;
import com.lc.ibps.bpmn.api.IBpmTaskService;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.api.exception.HandlingTaskException;
import com.lc.ibps.bpmn.api.exception.LockedTaskException;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.exception.SuspendException;
import com.lc.ibps.bpmn.api.service.BpmTaskManagerService;
import com.lc.ibps.bpmn.api.service.SignService;
import com.lc.ibps.bpmn.persistence.entity.BpmCommonStatmentPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.model.DoAddSignTaskVo;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.service.BpmCommonStatmentService;
import com.lc.ibps.bpmn.utils.BpmPermissionUtil;
import com.lc.ibps.bpmn.utils.BpmUtil;
import com.lc.ibps.bpmn.vo.EndProcessVo;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Resource;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Provider for task operations: add-sign on a countersign task and the variants that end
 * processes. Every endpoint returns an APIResult, and failures are written into its state and
 * message rather than thrown.
 */
@Api(tags = "流程任务", value = "流程任务控制类")
@Service
public class BpmTaskProvider extends GenericProvider implements IBpmTaskService, IBpmTaskMgrService {

	@Resource
	@Lazy
	private BpmTaskRepository bpmTaskRepository;

	@Resource
	@Lazy
	private SignService signService;

	@Resource
	@Lazy
	private BpmTaskManagerService bpmTaskManagerService;

	@Resource
	@Lazy
	private BpmCommonStatmentService bpmCommonStatmentService;

	@Resource
	@Lazy
	private BpmInstRepository bpmProcInstRepository;

	/**
	 * Adds signers to a countersign task for the current user. The super-user flag from the
	 * context is passed along with it.
	 */
	@ApiOperation(value = "会签任务-补签", notes = "会签任务-补签", extensions = @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }))
	@Signature
	@Override
	public APIResult<Void> doAddSignTask(@ApiParam(name = "doAddSignTaskVo", value = "操作的数据", required = true) @RequestBody(required = true) DoAddSignTaskVo doAddSignTaskVo) {
		APIResult<Void> result = new APIResult<Void>();

		String taskId = doAddSignTaskVo.getTaskId();
		String userId = doAddSignTaskVo.getAddSignTaskUserId();
		String messageType = doAddSignTaskVo.getMessageType();
		String addReason = doAddSignTaskVo.getAddReason();

		User curUser = ContextUtil.getCurrentUser();
		try {
			// Both ids and message types arrive as comma-separated lists. A null addSignTaskUserId
			// or messageType throws here, and the catch below turns that into an ERROR_BPMN_TASK
			// result instead of letting it propagate.
			ResultMessage addSignTask = signService.addSignTask(curUser.getUserId(), ContextUtil.isSuper(), taskId, userId.split(","), messageType.split(","), addReason);
			// Only a result code of 1 counts as success. Any other code becomes an error state
			// whose cause joins the localized failure text with the service's own message.
			if (addSignTask.getResult() == 1) {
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
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			// Every id in the comma list must pass the END_PROCESS permission check. The first
			// failure throws, and the generic catch reports it as ERROR_BPMN_TASK, not as a
			// permission state.
			String[] ids = StringUtil.split(taskId, ",");
			for (String id : ids) {
				BpmPermissionUtil.validatePermission(id, ActionType.END_PROCESS.getKey(), ContextUtil.getCurrentUserId());
			}
			BpmCommonStatmentPo defaultCommonStatment = bpmCommonStatmentService.getDefault(ProcInstStatus.STATUS_MANUAL_END.getKey(), ContextUtil.getCurrentUserId());

			//返回信息到界面
			Map<String, Object> toEndProcessMap = Maps.newHashMap();
			// The original comma-separated string is returned unchanged, not the split ids.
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
		APIResult<Void> result = new APIResult<Void>();
		// Declared outside the try so the finally block can hand it back. It stays null if
		// validationForBatch throws.
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		try {
			validator = BpmUtil.validationForBatch(bpmTaskRepository);
			// Each task id is checked for a concurrent or repeated submission before anything is
			// ended.
			BpmUtil.validation(validator, StringUtil.split(taskId, ","));

			// The whole comma string goes to the service. No biz ids are passed on this path.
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
			// This runs on success and on every caught failure, so whatever the validator holds is
			// given back even when ending the process fails.
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}

	@ApiOperation(value = "终止流程", notes = "终止流程", hidden = true, extensions = @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }))
	@Signature
	@Override
	public APIResult<Void> doEndProcess(@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId, @ApiParam(name = "messageType", value = "messageType", required = false) @RequestParam(name = "messageType", required = false) String messageType, @ApiParam(name = "endReason", value = "endReason", required = false) @RequestParam(name = "endReason", required = false) String endReason) {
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
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		try {
			// Builds the label used in the duplicate-handling message. A blank id gives "", a
			// known instance gives its subject, and an unknown id falls back to the id itself.
			Function<String, String> executionForMessage = id -> {
				if (StringUtil.isBlank(id)) {
					return "";
				}
				BpmInstPo tmp = bpmProcInstRepository.get(id);
				return BeanUtils.isNotEmpty(tmp) ? tmp.getSubject() : id;
			};
			// Uniqueness here is keyed on process instances, not tasks, because this endpoint
			// works from instance ids.
			validator = HandlerValidationUtil.createUniqueHandlerValidator2("bpm.inst", "handle", null, executionForMessage);
			BpmUtil.validation(validator, StringUtil.split(instId, ","));
			// userId and account are optional and are passed through as given. Unlike the
			// task-based endpoints, the current user is not read here.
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
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		try {
			validator = BpmUtil.validationForBatch(bpmTaskRepository);
			String taskIds = endProcessVo.getTaskIds();
			String bizIds = endProcessVo.getBizIds();

			// Task ids take precedence over biz ids for the duplicate check. When both are blank,
			// vids stays null and is passed to validation as is.
			String[] vids = null;
			if (StringUtil.isNotBlank(taskIds)) {
				vids = StringUtil.split(taskIds, ",");
			} else if (StringUtil.isNotBlank(bizIds)) {
				vids = StringUtil.split(bizIds, ",");
			}
			BpmUtil.validation(validator, vids);

			// Both taskIds and bizIds are forwarded, even though only one of them was used for the
			// duplicate check.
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
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		try {
			// 案卷重复提交判断
			validator = BpmUtil.validationForBatch(bpmTaskRepository);
			String taskIds = endProcessVo.getTaskIds();
			String bizIds = endProcessVo.getBizIds();

			// Task ids win over biz ids for the duplicate check. When both are blank, vids remains
			// null.
			String[] vids = null;
			if (StringUtil.isNotBlank(taskIds)) {
				vids = StringUtil.split(taskIds, ",");
			} else if (StringUtil.isNotBlank(bizIds)) {
				vids = StringUtil.split(bizIds, ",");
			}
			BpmUtil.validation(validator, vids);

			// Both lists are forwarded unchanged, along with the current user's id.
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

}
