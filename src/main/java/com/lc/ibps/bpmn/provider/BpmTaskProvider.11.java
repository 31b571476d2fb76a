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
import com.lc.ibps.bpmn.vo.BpmActionOpposeBatchVo;
import com.lc.ibps.bpmn.vo.BpmActionOpposeVo;
import com.lc.ibps.bpmn.vo.BpmActionRevokeVo;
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
 * Exposes the revoke, oppose, batch oppose and abandon actions. The synchronous methods validate
 * task ids before finishing and map known task exceptions to their own state codes. The
 * asynchronous ones skip validation and report every failure as the general task error.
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


    /**
     * 完成任务处理。
     */
    @Override
    @ApiOperation(value = "流程动作-撤销", notes = "流程动作-撤销", extensions = {@Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y"))})
    @Signature
    public APIResult<Void> revoke(@ApiParam(name = "revokeVo", value = "撤销动作参数对象", required = true) @RequestBody BpmActionRevokeVo revokeVo) {
        // Revoke is the only action here timed with the stop watch. Its segments are labelled
        // getCmd, validationForCount and finishTask.
        APIResult<Void> result = new APIResult<Void>();
        IHandlerValidator<UniqueHandlerValidation> validator = null;
        // A fresh id keys the stop watch started for this call, and every later stop watch call
        // must pass the same id.
        String uuid = UniqueIdUtil.getId();
        String msg = "stop watch revoke";
        StopWatchUtil.initAndStartLocal(uuid, Level.DEBUG, msg, "getCmd");
        try {
            // Revoke sends no form data, node users or direct handler sign, and always passes
            // version 0.
            IbpsTaskFinishCmd cmd = getCmd(revokeVo.getTaskId(), null, revokeVo.getActionName(), null, revokeVo.getOpinion(), null, null, null, null, 0, null, revokeVo.getBackHandMode(), revokeVo.getDestination(), revokeVo.getVariableMap(), revokeVo.getIsSaveBusinessData());
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }
            // 非法数据验证
            StopWatchUtil.stopAndStartNewLocal(uuid, msg, "validationForCount");
            // validator stays null if getCmd or this call throws, so the finally block also
            // receives null on those paths.
            validator = BpmUtil.validationForCount(bpmTaskRepository);
            // Validation runs before finishTask, so an exception here skips finishing and goes to
            // the catches below.
            BpmUtil.validation(validator, new String[]{cmd.getTaskId()});

            StopWatchUtil.stopAndStartNewLocal(uuid, msg, "finishTask");
            bpmTaskActionService.finishTask(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.complete"));
        } catch (LockedTaskException e) {
            // Each specific exception maps to its own state code. These catches must stay above
            // the catch of Exception, because Java rejects a catch placed after one for its
            // supertype.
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
            // Anything not matched above, including a NullPointerException from a null request
            // body, is reported as the general task error.
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
            return result;
        } finally {
            // 验证数据处理
            HandlerValidationUtil.processAfterInvoke(validator);
            // Because this is in finally, the timings are printed on every exit, on success or
            // failure.
            StopWatchUtil.stopAndPrintLocal(uuid, msg);
        }
        // Reached only on success, because every catch returns the same result object itself.
        return result;
    }

    /**
     * 完成任务处理（异步）。
     */
    @Override
    @ApiOperation(value = "流程动作-异步撤销", notes = "流程动作-异步撤销", hidden = true, extensions = {@Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y"))})
    @Signature
    public APIResult<Void> revokeAsync(@ApiParam(name = "revokeVo", value = "撤销动作参数对象", required = true) @RequestBody BpmActionRevokeVo revokeVo) {
        APIResult<Void> result = new APIResult<Void>();
        try {
            // Unlike revoke, the asynchronous revoke always passes null for the back-hand mode.
            IbpsTaskFinishCmd cmd = getCmd(revokeVo.getTaskId(), null, revokeVo.getActionName(), null, revokeVo.getOpinion(), null, null, null, null, 0, null, null, revokeVo.getDestination(), revokeVo.getVariableMap(), revokeVo.getIsSaveBusinessData());
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }
            // No id validation comes before this call, and no validator is released after it.
            bpmTaskActionService.finishTaskAsync(cmd);
            // The message uses the submit key rather than the complete key used by the synchronous
            // actions.
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
        } catch (Exception e) {
            // All failures share one code here, because the specific task exceptions are not
            // caught separately.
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
        APIResult<Void> result = new APIResult<Void>();
        IHandlerValidator<UniqueHandlerValidation> validator = null;
        try {
            // Unlike revoke, oppose carries form data, node users, version and the direct handler
            // sign from the request.
            IbpsTaskFinishCmd cmd = getCmd(opposeVo.getTaskId(), null, opposeVo.getActionName(), null, opposeVo.getOpinion(), opposeVo.getData(), opposeVo.getNodeUsers(), null, null, opposeVo.getVersion(), opposeVo.getDirectHandlerSign(), null, opposeVo.getDestination(), opposeVo.getVariableMap(), opposeVo.getIsSaveBusinessData());
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }

            // 非法数据验证
            validator = BpmUtil.validationForCount(bpmTaskRepository);
            // The single id is wrapped in a one-element array, so that single and batch calls use
            // the same validation entry point.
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
        APIResult<Void> result = new APIResult<Void>();
        try {
            // This builds the same command as oppose, but it skips validation and uses only the
            // general error code.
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
        APIResult<Void> result = new APIResult<Void>();
        IHandlerValidator<UniqueHandlerValidation> validator = null;
        try {
            // The batch passes a null single id and the comma-separated id string in its place.
            IbpsTaskFinishCmd cmd = getCmd(null, opposeBatchVo.getTaskIds(), opposeBatchVo.getActionName(), null, opposeBatchVo.getOpinion(), opposeBatchVo.getData(), opposeBatchVo.getNodeUsers(), null, null, opposeBatchVo.getVersion(), opposeBatchVo.getDirectHandlerSign(), null, opposeBatchVo.getDestination(), opposeBatchVo.getVariableMap(), opposeBatchVo.getIsSaveBusinessData());
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskIds());
            }

            // 非法数据验证
            validator = BpmUtil.validationForBatch(bpmTaskRepository);
            // Ids are split on commas only, with no trimming. For example, "a,b" gives ["a","b"],
            // "a, b" gives ["a"," b"], "a," gives ["a"], and "" gives one empty id. A null id
            // string throws here and is reported as the general task error.
            BpmUtil.validation(validator, cmd.getTaskIds().split(","));

            // All the ids are finished through one finishTasks call, not one call per id.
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
        APIResult<Void> result = new APIResult<Void>();
        try {
            // The asynchronous batch neither splits nor validates the ids before handing them to
            // finishTasksAsync.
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
        APIResult<Void> result = new APIResult<Void>();
        IHandlerValidator<UniqueHandlerValidation> validator = null;
        try {
            // Abandon builds the same command as oppose, and it is validated as a single task id.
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
        // Reached only on success, because every catch returns the result object itself.
        return result;
    }

}
