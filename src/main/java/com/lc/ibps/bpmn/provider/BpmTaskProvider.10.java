package com.lc.ibps.bpmn.provider;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.PermissionException;
import com.lc.ibps.base.core.monitor.StopWatchUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmTaskMgrService;
import com.lc.ibps.bpmn.api.IBpmTaskService;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.exception.HandlingTaskException;
import com.lc.ibps.bpmn.api.exception.LockedTaskException;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.exception.SuspendException;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.domain.BpmApprove;
import com.lc.ibps.bpmn.persistence.entity.BpmApprovePo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmApproveRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.BpmUtil;
import com.lc.ibps.bpmn.vo.BpmActionAgreeFmVo;
import com.lc.ibps.bpmn.vo.BpmActionAgreeVo;
import com.lc.ibps.bpmn.vo.BpmActionSaveFmVo;
import com.lc.ibps.bpmn.vo.BpmActionSaveVo;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * Task actions exposed as a service. Each action returns an APIResult whose state code and message
 * report the outcome instead of throwing to the caller.
 */
@Api(tags = { "流程任务" }, value = "流程任务控制类")
@Service
public class BpmTaskProvider extends GenericProvider implements IBpmTaskService, IBpmTaskMgrService {

	private static Logger logger = LoggerFactory.getLogger(BpmTaskProvider.class);

	// With @Lazy each dependency is resolved on first use, not when this bean is created.
	@Resource
	@Lazy
	private BpmTaskRepository bpmTaskRepository;

	@Resource
	@Lazy
	private BpmApproveRepository bpmApproveRepository;

	@Resource
	@Lazy
	private BpmTaskActionService bpmTaskActionService;

	@Resource
	@Lazy
	private BpmApprove bpmApproveDomain;

	@ApiOperation(value = "流程动作-同意", notes = "流程动作-同意", extensions = { @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")) })
	@Signature
	@Override
	public APIResult<Void> agree(@ApiParam(name = "agreeVo", value = "同意动作参数对象", required = true) @RequestBody(required = true) BpmActionAgreeVo agreeVo) {

		APIResult<Void> result = new APIResult<Void>();

		IHandlerValidator<UniqueHandlerValidation> validator = null;
		// Each call gets its own id so the timings of concurrent requests stay apart. Each
		// stopAndStartNewLocal closes the previous phase (getCmd, validationForCount, finishTask)
		// and opens the next.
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
			// The NO_TASK text is formatted with the requested task id. The save action below uses
			// the text unformatted.
			setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), String.format(StateEnum.ERROR_BPMN_NO_TASK.getText(), agreeVo.getTaskId()), e);
			return result;
		} catch (HandlingTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
			return result;
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
			return result;
		} finally {
			// Runs on every outcome so the validator is always handed back, including after an
			// early return from a catch. It is still null here when getCmd failed before the
			// check.
			HandlerValidationUtil.processAfterInvoke(validator);
			StopWatchUtil.stopAndPrintLocal(localId, step);
		}

		return result;
	}

	@ApiOperation(value = "流程动作-同意-FM", notes = "流程动作-同意-FM", extensions = { @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")) })
	@Signature
	@Override
	public APIResult<Void> agreeFm(@ApiParam(name = "agreeVo", value = "同意动作参数对象", required = true) @RequestBody(required = true) BpmActionAgreeFmVo agreeVo) {

		APIResult<Void> result = new APIResult<Void>();

		IHandlerValidator<UniqueHandlerValidation> validator = null;
		String localId = UniqueIdUtil.getId();
		String step = "stop watch agree";
		StopWatchUtil.initAndStartLocal(localId, Level.DEBUG, step, "getCmd");
		String taskId = agreeVo.getTaskId();
		try {
			if (StringUtil.isBlank(taskId)) {
				String instId = agreeVo.getInstId();
				if (StringUtil.isBlank(instId)) {
					// Without a task id the instance id is the only way to find the task, so a
					// blank one fails at once. The message is then formatted with the blank value.
					throw new BaseException(StateEnum.ERROR_BPMN_INSTANCE_NO_EXIST.getCode(), String.format(StateEnum.ERROR_BPMN_INSTANCE_NO_EXIST.getText(), instId), instId);
				}

				QueryFilter queryFilter = new DefaultQueryFilter();
				queryFilter.addFilterWithRealValue("PROC_INST_ID_", instId, instId, QueryOP.EQUAL);
				String userId = ContextUtil.getCurrentUserId();
				queryFilter.addParamsFilter("assignee", userId);
				queryFilter.addParamsFilter("typeUser", "employee");
				queryFilter.setPageLimitOne();

				// Looks for a task of this instance assigned to the current user as an employee
				// first, and only when none is found falls back to any task of the instance. Each
				// query is limited to one row, so only the first match is used.
				List<BpmTaskPo> tasks = bpmTaskRepository.queryByUserForFm(queryFilter);
				if (BeanUtils.isEmpty(tasks)) {
					queryFilter = new DefaultQueryFilter();
					queryFilter.addFilterWithRealValue("PROC_INST_ID_", instId, instId, QueryOP.EQUAL);
					queryFilter.setPageLimitOne();

					tasks = bpmTaskRepository.queryByNoUserForFm(queryFilter);
					if (BeanUtils.isEmpty(tasks)) {
						// The instance has no task at all, so this is reported with the same code
						// as a missing instance, not as NO_TASK.
						throw new BaseException(StateEnum.ERROR_BPMN_INSTANCE_NO_EXIST.getCode(), String.format(StateEnum.ERROR_BPMN_INSTANCE_NO_EXIST.getText(), instId), instId);
					} else {
						taskId = tasks.get(0).getId();
					}
				} else {
					taskId = tasks.get(0).getId();
				}
			}

			// With transport the resolved task is finished through the same path as agree, but
			// without node users, handler sign, destination and with version 0.
			if (agreeVo.isTransport()) {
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
				// Without transport no task is finished. Only a pending approval record is copied
				// as a new AGREE record, and when none exists nothing is written but the success
				// message is still returned.
				BpmApprovePo bpmApprovePo = bpmApproveRepository.getByTaskId(taskId, NodeStatus.PENDING.getKey());
				if (BeanUtils.isNotEmpty(bpmApprovePo)) {
					// 设置审批记录
					bpmApprovePo.setId(null);
					bpmApprovePo.setStatus(NodeStatus.AGREE.getKey());
					bpmApprovePo.setCompleteTime(new Date());
					// Duration is the completion time minus the record's creation time. For
					// example, created at 10:00:00 and completed at 10:00:30 gives 30000 ms.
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
			// Uses the resolved task id, which may come from the instance lookup above.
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

		APIResult<Void> result = new APIResult<Void>();

		IHandlerValidator<UniqueHandlerValidation> validator = null;
		String localId = UniqueIdUtil.getId();
		String step = "stop watch agree";
		StopWatchUtil.initAndStartLocal(localId, Level.DEBUG, step, "getCmd");
		try {
			// A save is sent through the same finish path with the SAVE action key, no opinion,
			// version 0 and no node users, handler sign or destination.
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
			StopWatchUtil.stopAndPrintLocal(localId, step);
		}

		return result;
	}

	@ApiOperation(value = "流程动作-保存-FM", notes = "流程动作-保存-FM", extensions = { @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")) })
	@Signature
	@Override
	public APIResult<Void> saveFm(@ApiParam(name = "saveVo", value = "保存动作参数对象-FM", required = true) @RequestBody(required = true) BpmActionSaveFmVo saveVo) {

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
}
