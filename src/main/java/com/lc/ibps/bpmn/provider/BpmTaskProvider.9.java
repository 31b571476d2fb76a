package com.lc.ibps.bpmn.provider;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.PermissionException;
import com.lc.ibps.base.core.monitor.StopWatchUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmTaskMgrService;
import com.lc.ibps.bpmn.api.IBpmTaskService;
import com.lc.ibps.bpmn.api.constant.JumpType;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.exception.HandlingTaskException;
import com.lc.ibps.bpmn.api.exception.LockedTaskException;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.exception.SuspendException;
import com.lc.ibps.bpmn.api.model.define.NodeAttributes;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.persistence.entity.BpmExecPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmExecRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.service.impl.BpmFlowPathServiceImpl;
import com.lc.ibps.bpmn.utils.BpmPermissionUtil;
import com.lc.ibps.bpmn.utils.BpmUtil;
import com.lc.ibps.bpmn.vo.BpmActionAgreeBatchVo;
import com.lc.ibps.bpmn.vo.BpmTaskAgreeDataVo;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * Both task-handling interfaces are served here. Every public method catches its own exceptions
 * and reports them through the returned APIResult, so callers read the error code instead of
 * catching.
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
    private IBpmDefineReader bpmDefineReader;
    @Resource
    @Lazy
    private BpmTaskActionService bpmTaskActionService;
    
    @Resource
    @Lazy
    private BpmExecRepository bpmExecRepository;
    
    @Resource
    @Lazy
    private BpmFlowPathServiceImpl bpmFlowPathServiceImpl;

    /**
     * 任务办理数据(同意、反对、弃权)
     *
     * @param bpmActionAgreeDataVo 任务办理数据请求对象
     */
    @ApiOperation(value = "任务办理数据(同意、反对、弃权)", notes = "任务办理数据(同意、反对、弃权)")
    public APIResult<Void> agreeData(
            @ApiParam(name = "bpmActionAgreeDataVo", value = "任务办理数据请求对象", required = true) @RequestBody(required = true) BpmTaskAgreeDataVo bpmActionAgreeDataVo) {
        APIResult<Void> result = new APIResult<Void>();
        try {
            String taskId = bpmActionAgreeDataVo.getTaskId();
            String actionName = bpmActionAgreeDataVo.getActionName();
            String busData = bpmActionAgreeDataVo.getBusData();
            Boolean isAllNode = bpmActionAgreeDataVo.getAllNodeOpen();
            Map<String, Object> resultMap = new HashMap<String, Object>();
            BpmTaskPo task = bpmTaskRepository.get(taskId);
            if (BeanUtils.isEmpty(task))
                throw new BaseException(StateEnum.ERROR_BPMN_NO_TASK.getCode(),
                        String.format(StateEnum.ERROR_BPMN_NO_TASK.getText(), taskId), taskId);

            // The permission check runs only after the task is known to exist, so a missing id
            // gets the no-task error, not a permission error.
            BpmPermissionUtil.validatePermission(taskId, actionName, ContextUtil.getCurrentUserId());

            String defId = task.getProcDefId();
            String nodeId = task.getNodeId();

            resultMap.put("taskId", taskId);
            resultMap.put("actionName", actionName);

            IBpmNodeDefine taskNodeDef = bpmDefineReader.getNode(defId, nodeId);
            // Only sign-task nodes get this extra step, and only for actions other than "abandon".
            if (!("abandon".equals(actionName)) && taskNodeDef.getType().equals(NodeType.SIGNTASK)) {
                IBpmProcInst bpmProcessInstance = bpmInstService.getProcInst(task.getProcInstId());
                this.notAbandon(task, bpmProcessInstance, resultMap, taskNodeDef);
            }

            NodeAttributes nodeAttributes = taskNodeDef.getLocalProperties();

            // Without local node attributes, the node behaves as "common" with the path and
            // opinion both shown.
            String jumpType = nodeAttributes != null ? nodeAttributes.getJumpType() : "common";

            boolean hidePath = (nodeAttributes != null ? nodeAttributes.isHidePath() : false);
            boolean hideOpinion = (nodeAttributes != null ? nodeAttributes.isHideOpinion() : false);
            // All three flags start as N, so the response always carries every key, whichever
            // modes match.
            resultMap.put("jumpTypeCommon", "N");
            resultMap.put("jumpTypeSelect", "N");
            resultMap.put("jumpTypeFree", "N");

            boolean needHandlePath = false;
            // Matching is by substring, so one jump type value can switch on several modes. For
            // example, "common,select" sets both jumpTypeCommon and jumpTypeSelect to Y.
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
            // A visible path always needs path handling, even when the jump type is only "common".
            if (!hidePath) {
                needHandlePath = true;
            }
            // 判断任务是否可以进行自由跳转，如果是自由跳转，则不分辨那个渠道
            BpmExecPo bpmExecPo = this.bpmExecRepository.getByTaskId(taskId);
            // This check must stay after the jump-type checks, because a preset target node
            // overrides them. The select flag is cleared, the path is hidden and no path handling
            // runs. The free flag keeps whatever value it was given above.
            String targetNodeId = bpmExecPo.getTargetNode();
            if (StringUtil.isNotBlank(targetNodeId)) {
                resultMap.put("jumpTypeSelect", "N");
                hidePath = true;
                needHandlePath = false;
            }
            resultMap.put("jumpType", jumpType);
            resultMap.put("hidePath", hidePath);
            resultMap.put("hideOpinion", hideOpinion);

            // Only agree, oppose and abandon prepare the command and report success 1. Any other
            // action name still gets the flag and path data, but with success 0.
            if (NodeStatus.AGREE.getKey().equals(actionName) || NodeStatus.OPPOSE.getKey().equals(actionName)
                    || NodeStatus.ABANDON.getKey().equals(actionName)) {
                setCmd(task, defId, busData);
                if (needHandlePath) {
                    // Paths are handled only when a select or free jump, or a visible path, asks
                    // for it, and no preset target node blocked it.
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

    /**
     * Same flow as agreeData, with two differences. The next-node paths are always added under
     * "paths", whatever the jump type. handlePath is never called, so the all-node option is not
     * read.
     */
    @ApiOperation(value = "任务办理数据(同意、反对、弃权)-FM", notes = "任务办理数据(同意、反对、弃权)-FM")
    public APIResult<Void> agreeDataFm(
            @ApiParam(name = "bpmActionAgreeDataVo", value = "任务办理数据请求对象", required = true) @RequestBody(required = true) BpmTaskAgreeDataVo bpmActionAgreeDataVo) {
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
        APIResult<Void> result = new APIResult<Void>();
        // The validator starts as null so the finally block can always pass it on, even when
        // building the command fails first.
        IHandlerValidator<UniqueHandlerValidation> validator = null;
        // A fresh id per call keeps this request's stopwatch apart from concurrent batch requests.
        String localId = UniqueIdUtil.getId();
        String step = "stop watch agreeBatch";
        // Each step between here and finishTasks is timed separately. The steps are getCmd, then
        // validationForBatch, then finishTasks.
        StopWatchUtil.initAndStartLocal(localId, Level.DEBUG, step, "getCmd");
        try {
            IbpsTaskFinishCmd cmd = getCmd(null, agreeBatchVo.getTaskIds(), agreeBatchVo.getActionName(), null,
                    agreeBatchVo.getOpinion(), agreeBatchVo.getData(), agreeBatchVo.getNodeUsers(), null, null,
                    agreeBatchVo.getVersion(), agreeBatchVo.getDirectHandlerSign(), null,
                    agreeBatchVo.getDestination(), agreeBatchVo.getVariableMap(), agreeBatchVo.getIsSaveBusinessData());
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskIds());
            }
            StopWatchUtil.stopAndStartNewLocal(localId, step, "validationForBatch");
            // Validation runs on the comma-separated task ids before any task is finished. This
            // keeps finishTasks from being reached when validation throws.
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
        APIResult<Void> result = new APIResult<Void>();
        try {
            IbpsTaskFinishCmd cmd = getCmd(null, agreeBatchVo.getTaskIds(), agreeBatchVo.getActionName(), null,
                    agreeBatchVo.getOpinion(), agreeBatchVo.getData(), agreeBatchVo.getNodeUsers(), null, null,
                    agreeBatchVo.getVersion(), agreeBatchVo.getDirectHandlerSign(), null,
                    agreeBatchVo.getDestination(), agreeBatchVo.getVariableMap(), agreeBatchVo.getIsSaveBusinessData());
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }
            bpmTaskActionService.finishTasksAsync(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }

        return result;
    }

}
