package com.lc.ibps.bpmn.provider;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.PermissionException;
import com.lc.ibps.base.core.monitor.StopWatchUtil;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.bpmn.api.IBpmTaskMgrService;
import com.lc.ibps.bpmn.api.IBpmTaskService;
import com.lc.ibps.bpmn.api.exception.HandlingTaskException;
import com.lc.ibps.bpmn.api.exception.LockedTaskException;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.exception.SuspendException;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.BpmUtil;
import com.lc.ibps.bpmn.vo.BpmActionAbandonVo;
import com.lc.ibps.bpmn.vo.BpmActionRejectPreviousVo;
import com.lc.ibps.bpmn.vo.BpmActionRejectStarterVo;
import com.lc.ibps.bpmn.vo.BpmActionRejectVo;
import com.lc.ibps.bpmn.vo.BpmActionTriggerVo;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * Workflow task endpoints: abandon, trigger, reject and their async and
 * reject-to-starter/previous variants.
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
    private BpmTaskActionService bpmTaskActionService;

    @ApiOperation(value = "流程动作-异步弃权", notes = "流程动作-异步弃权", hidden = true, extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> abandonAsync(@ApiParam(name = "abandonVo", value = "弃权动作参数对象", required = true) @RequestBody(required = true) BpmActionAbandonVo abandonVo) {
        APIResult<Void> result = new APIResult<>();
        try {
            // Abandon is the only action here that passes node users and the direct handler sign.
            // It passes no back-hand mode.
            IbpsTaskFinishCmd cmd = getCmd(abandonVo.getTaskId(), null, abandonVo.getActionName(), null, abandonVo.getOpinion(), abandonVo.getData(), abandonVo.getNodeUsers(), null, null, abandonVo.getVersion(), abandonVo.getDirectHandlerSign(), null, abandonVo.getDestination(), abandonVo.getVariableMap(), abandonVo.getIsSaveBusinessData());

            // Guarded so the debug line is skipped entirely when debug logging is off.
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }

            // The async variants reply with the submit message rather than complete. They map
            // every exception caught here to ERROR_BPMN_TASK, unlike the synchronous reject paths.
            bpmTaskActionService.finishTaskAsync(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
        } catch (Exception e) {
            // Any exception from building or handing off the command, including a null request
            // object, is recorded on the result rather than thrown to the caller.
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }

        return result;
    }


    @ApiOperation(value = "流程动作-触发流程", notes = "流程动作-触发流程", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})
    })
    @Signature
    public APIResult<Void> trigger(@ApiParam(name = "triggerVo", value = "触发流程参数对象", required = true) @RequestBody(required = true) BpmActionTriggerVo triggerVo) {
        APIResult<Void> result = new APIResult<>();
        try {
            // Trigger passes version 0 instead of a request value, with no opinion, no node users
            // and no direct handler sign. The multi-instance flag and trigger users fill their own
            // slots.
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
        APIResult<Void> result = new APIResult<>();
        try {
            IbpsTaskFinishCmd cmd = getCmd(triggerVo.getTaskId(), null, triggerVo.getActionName(), triggerVo.getActionAlias(), null, triggerVo.getData(), null, triggerVo.getTriggerMultiInstance(), triggerVo.getTriggerUsers(), 0, null, null, triggerVo.getDestination(), triggerVo.getVariableMap(), triggerVo.getIsSaveBusinessData());
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }

            // Same async handoff as abandonAsync. Only failures raised while building or handing
            // off the command are reflected in this result.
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
        APIResult<Void> result = new APIResult<>();

        // Declared outside the try and left null until validationForCount returns, so the finally
        // block can always reach it. If getCmd throws first, processAfterInvoke receives null.
        IHandlerValidator<UniqueHandlerValidation> validator = null;

        // A fresh id per call keeps this request's stopwatch apart from concurrent ones. The same
        // id and step name must be passed to every later StopWatchUtil call.
        String localId = UniqueIdUtil.getId();
        String step = "stop watch reject";
        StopWatchUtil.initAndStartLocal(localId, Level.DEBUG, step, "getCmd");

        try {
            // Reject commands carry the request version and backHandMode, but no node users or
            // trigger settings.
            IbpsTaskFinishCmd cmd = getCmd(rejectVo.getTaskId(), null, rejectVo.getActionName(), null, rejectVo.getOpinion(), rejectVo.getData(), null, null, null, rejectVo.getVersion(), null, rejectVo.getBackHandMode(), rejectVo.getDestination(), rejectVo.getVariableMap(), rejectVo.getIsSaveBusinessData());
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }

            // Stops the getCmd timing and starts the next phase, so the printed report shows each
            // phase on its own.
            StopWatchUtil.stopAndStartNewLocal(localId, step, "validationForCount");
            // The check on the task id must come before finishTask. If it throws, the task is not
            // finished and the error falls into the catch chain below.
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
            // Runs on success and on every caught failure, so the validation set up in the try
            // always gets its after-invoke step, even when finishTask throws.
            HandlerValidationUtil.processAfterInvoke(validator);

            // Printed in finally so the stopwatch started for this id is always stopped, including
            // when a step throws.
            StopWatchUtil.stopAndPrintLocal(localId, step);
        }
        return result;
    }

    @ApiOperation(value = "流程动作-异步驳回", notes = "流程动作-异步驳回", hidden = true, extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> rejectAsync(@ApiParam(name = "rejectVo", value = "驳回参数对象", required = true) @RequestBody(required = true) BpmActionRejectVo rejectVo) {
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
        APIResult<Void> result = new APIResult<>();

        IHandlerValidator<UniqueHandlerValidation> validator = null;
        try {
            // The gateway check runs before the command is built. A task it rejects never reaches
            // count validation or finishTask, and its exception is reported through the catch
            // chain.
            BpmUtil.validationBetweenParallelOrInclusiveGateway(rejectStarterVo.getTaskId());

            IbpsTaskFinishCmd cmd = getCmd(rejectStarterVo.getTaskId(), null, rejectStarterVo.getActionName(), null, rejectStarterVo.getOpinion(), rejectStarterVo.getData(), null, null, null, rejectStarterVo.getVersion(), null, rejectStarterVo.getBackHandMode(), rejectStarterVo.getDestination(), rejectStarterVo.getVariableMap(), rejectStarterVo.getIsSaveBusinessData());
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }

            // Same validate-then-finish order as reject: the count check on this task id must pass
            // before finishTask is called.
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
        APIResult<Void> result = new APIResult<>();

        // 验证
        IHandlerValidator<UniqueHandlerValidation> validator = null;
        try {
            IbpsTaskFinishCmd cmd = getCmd(rejectPreviousVo.getTaskId(), null, rejectPreviousVo.getActionName(), null, rejectPreviousVo.getOpinion(), rejectPreviousVo.getData(), null, null, null, rejectPreviousVo.getVersion(), null, rejectPreviousVo.getBackHandMode(), rejectPreviousVo.getDestination(), rejectPreviousVo.getVariableMap(), rejectPreviousVo.getIsSaveBusinessData());
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }

            // Same validate-then-finish order as reject, without the stopwatch phases.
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
}
