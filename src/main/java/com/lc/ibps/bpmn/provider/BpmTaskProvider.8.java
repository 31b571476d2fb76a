package com.lc.ibps.bpmn.provider;
import com.google.common.collect.Maps;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.core.util.AppUtil;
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
import com.lc.ibps.bpmn.api.model.def.BpmDefLayout;
import com.lc.ibps.bpmn.api.model.image.BpmProcessStatusColor;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;
import com.lc.ibps.bpmn.api.model.vo.QualifiedExecutor;
import com.lc.ibps.bpmn.api.service.BpmApprovalService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.api.service.DiagramService;
import com.lc.ibps.bpmn.domain.BpmTask;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.BpmUtil;
import com.lc.ibps.bpmn.utils.FlowStatusColorUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.org.api.IPartyUserService;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 
 * <pre>
 * 描述：流程任务 处理实现类
 * </pre>
 */
@Api(tags = "流程任务",value="流程任务控制类")
@Service
public class BpmTaskProvider extends GenericProvider implements IBpmTaskService,IBpmTaskMgrService {
	@Resource
	@Lazy
	private BpmTaskRepository bpmTaskRepository;
	
	@Resource
	@Lazy
	private BpmTask bpmTaskDomain;
	
	@Resource
	@Lazy
	private BpmProcInstService bpmInstService;
	
	@Resource
	@Lazy
	private DiagramService diagramService;
	
	@Resource
	@Lazy
	private BpmApprovalService bpmApprovalService;
	
	@Resource
	@Lazy
	private BpmInstRepository bpmProcInstRepository;
	
	@Autowired
	@Lazy
	private IPartyUserService partyUserService;

	@ApiOperation(value="流程图",notes="流程图")
	@Override
	public APIResult<Map<String, Object>> flowImage(
			@ApiParam(name="taskId",value="任务taskId",required=true)@RequestParam(name="taskId",required=true)String id) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			BpmTaskPo bpmTask=null;
			BpmDefLayout bpmDefLayout=null;
			IBpmProcInst bpmProcInst=null;
			// A blank id leaves the task, instance and layout unset. Every exception in this
			// method becomes an ERROR_BPMN_TASK result instead of propagating.
			if(StringUtil.isNotBlank(id)){
				bpmTask = (BpmTaskPo) bpmTaskRepository.get(id);
				bpmProcInst = bpmInstService.getProcInst(bpmTask.getProcInstId());
				bpmDefLayout = diagramService.getLayoutByDefId(bpmTask, ContextUtil.getCurrentUserId());
			}
			// The status colour list is added whether or not a task id was supplied.
			List<BpmProcessStatusColor> list = FlowStatusColorUtil.getProcessStatusColorList();
			
			Map<String,Object> flowImageMap = Maps.newHashMap();
			flowImageMap.put("bpmProcInst", bpmProcInst);
			flowImageMap.put("instId", bpmProcInst.getId());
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
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			// A given taskId takes priority: its process instance overwrites any instId passed in.
			if(BeanUtils.isNotEmpty(taskId)) {
				BpmTaskPo bpmTask = (BpmTaskPo) bpmTaskRepository.get(taskId);
				instId = bpmTask.getProcInstId();
			}
			// bizKey is consulted only when neither taskId nor instId was given. It is looked up
			// with a null definition key. If nothing matches, instId stays empty and is passed on
			// as is.
			if(BeanUtils.isEmpty(taskId) && BeanUtils.isEmpty(instId) && BeanUtils.isNotEmpty(bizKey)) {
				IBpmProcInst po = bpmProcInstRepository.getByDefKeyBizKey(null, bizKey);
				if(BeanUtils.isNotEmpty(po)) {
					instId = po.getId();
				}
			}
			Map<String, Object> data = bpmApprovalService.setApprovalerName(bpmApprovalService.getNodeApprovalMap(instId, nodeId));
			data.put("instId", instId);
			data.put("nodeId", nodeId);
			// The property defaults to "5". A non-numeric value makes Integer.valueOf throw, so
			// the request ends as an ERROR_BPMN_TASK result.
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
		APIResult<Map<String,Object>> result = new APIResult<Map<String,Object>>();
		try {
			Map<String,Object> nodeExecutorMap = Maps.newHashMap();
			Map<String, Object> data = bpmApprovalService.getNodeApprovalMap( instId,nodeId);
			if(StringUtil.isNotBlank(approvalId)){
				// The "data" entry is cast to a list of approvals without a check. A different
				// type fails here and ends in the catch.
				List<IBpmTaskApproval> approvalList = (List<IBpmTaskApproval>) data.get("data");
				List<QualifiedExecutor> qeList=null;
				// The loop does not stop at the first match, so the last approval with this id
				// wins. With no match, "data" is null while "hasApproval" is still true.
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
		APIResult<Void> result = new APIResult<Void>();
		try {
			// Spring binds each comma-separated request value to these arrays. How task ids pair
			// with user ids is left to the domain assignee call.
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
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		try {
			
			// The validator is created before the try body does any work, so that the finally
			// block can release it whatever happens next.
			validator = BpmUtil.validationForCount(bpmTaskRepository);
			BpmUtil.validation(validator, taskId);
			String userId = ContextUtil.getCurrentUserId();
			//判断用户是否可以锁定
			String lockUser = bpmTaskRepository.isLock(taskId);
			// Any non-blank lock holder refuses the request, even when the holder is the current
			// user. Only an unlocked task gets past this check.
			if(StringUtil.isNotBlank(lockUser)){
				User user = null;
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
			// Only the read between setForUpdate and removeForUpdate runs with the for-update
			// setting. The setting is cleared before the lock user is changed and before the
			// domain call.
			bpmTaskRepository.setForUpdate();
			BpmTaskPo po = (BpmTaskPo) bpmTaskRepository.get(taskId);
			bpmTaskRepository.removeForUpdate();
			po.setLockUser(userId);
			bpmTaskDomain.lock(po);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.lockSuccess"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(),  StateEnum.ERROR_BPMN_TASK.getText(), e);
		} finally{
			// This runs on every exit, including early returns and exceptions. If
			// validationForCount threw, the validator passed here is still null.
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}

	@ApiOperation(value="流程任务-解锁",notes="流程任务-解锁",extensions=@Extension(properties={@ExtensionProperty(name="submitCtrl", value="Y")}))
	@Override
	@Signature
	public APIResult<Void> unlock(
			@ApiParam(name="taskId",value="任务taskId",required=true)@RequestParam(name="taskId",required=true) String taskId) {
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		try {
			
			validator = BpmUtil.validationForCount(bpmTaskRepository);
			BpmUtil.validation(validator, taskId);
			
			String userId = ContextUtil.getCurrentUserId();
			
			// Super users skip the holder check and can always reach the unlock step.
			if(!ContextUtil.isSuper()){
				//判断用户是否可以解锁
				String lockUser = bpmTaskRepository.isLockByUserId(taskId, userId);
				// A non-blank result from isLockByUserId for this task and the current user
				// refuses the unlock. A missing holder name is shown as "未知".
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
			BpmTaskPo po = (BpmTaskPo) bpmTaskRepository.get(taskId);
			bpmTaskRepository.removeForUpdate();
			// The current user is written as lock user on the loaded record before it is handed to
			// the domain unlock.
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
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		try {
			validator = BpmUtil.validationForCount(bpmTaskRepository);
			BpmUtil.validation(validator, taskId);
			BpmTaskPo task = (BpmTaskPo) bpmTaskRepository.get(taskId);
			// A task id with no stored task returns an error naming the suspend case, and no
			// instance is touched.
			if(BeanUtils.isEmpty(task)){
				result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
				result.setMessage(I18nUtil.getMessage(StringUtil.build("state.",StateEnum.ERROR_BPMN_TASK.getCode())));
				result.setCause(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.suspendProcess"));
				return result;
			}
			// Both the internal instance id and the engine instance id are passed, so the suspend
			// applies to the process instance that owns the task.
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
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		try {
			validator = BpmUtil.validationForCount(bpmTaskRepository);
			BpmUtil.validation(validator, taskId);

			BpmTaskPo task = (BpmTaskPo) bpmTaskRepository.get(taskId);
			// This mirrors suspendProcess: a missing task returns the recover-specific cause and
			// nothing is resumed.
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
		APIResult<Void> result = new APIResult<Void>();
		try{
			// The raw taskIds string is forwarded unparsed. Splitting it and checking each id is
			// left to the instance service.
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
		APIResult<Void> result = new APIResult<Void>();
		try{
			// The raw taskIds string is forwarded as is, like in batchSuspendProcess.
			bpmInstService.batchRecoverProcInst(taskIds);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.recover"));
		}catch(Exception e){
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(),  StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}
}
