/*
 * Serves carbon-copy (流程抄送) records of process tasks: writes go through the injected
 * BpmTaskCarbonCopy domain bean and reads go through BpmTaskCarbonCopyRepository. Each method
 * builds its own APIResult and catches any exception into an error result with the
 * ERROR_BPMN_CARBON_COPY code, so nothing is thrown to the caller. The list query keeps only
 * records received by the current user. It also attaches that user's task counts from
 * BpmTaskRepository and, for mobile callers, the system tree from ISystemService. Opening one
 * record marks it read through this class's own read method when its flag is not yet "Y".
 */
package com.lc.ibps.bpmn.provider;

import com.google.common.collect.Lists;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmTaskCarbonCopyService;
import com.lc.ibps.bpmn.domain.BpmTaskCarbonCopy;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskCarbonCopyPo;
import com.lc.ibps.bpmn.repository.BpmTaskCarbonCopyRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.common.api.ISystemService;
import com.lc.ibps.common.serv.persistence.entity.SystemPo;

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
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 *
 * <pre>
 * 描述：流程抄送 接口实现
 * </pre>
 */
@Api(tags = "流程抄送", value = "流程抄送控制类")
@Service
public class BpmTaskCarbonCopyProvider extends GenericProvider implements IBpmTaskCarbonCopyService {

	/**
	 * Read side: the detail lookup and the flagged query and build steps used by query.
	 */
	@Resource
	@Lazy
	private BpmTaskCarbonCopyRepository bpmTaskCarbonCopyRepository;
	/**
	 * Write side: save, batch create, delete and mark-read all delegate here.
	 */
	@Resource
	@Lazy
	private BpmTaskCarbonCopy bpmTaskCarbonCopy;
	/**
	 * Used only for the task counts added to the query result.
	 */
	@Resource
	@Lazy
	private BpmTaskRepository bpmTaskRepository;
	/**
	 * Supplies the system tree that query adds for mobile callers.
	 */
	@Autowired
	@Lazy
	private ISystemService systemService;

	/**
	 * 保存【流程抄送】记录
	 */
	@ApiOperation(value = "保存信息", notes = "保存【流程抄送】信息", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
	@Signature
	@Override
	public APIResult<Void> save(
			@ApiParam(name="bpmTaskCarbonCopyPo", value = "保存的数据", required = true)
			@RequestBody(required=true)BpmTaskCarbonCopyPo bpmTaskCarbonCopyPo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			bpmTaskCarbonCopy.save(bpmTaskCarbonCopyPo);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.public.save"));
		} catch (Exception e) {
			// The result carries the carbon-copy error code, its text and the exception, so
			// callers check the result state rather than catching anything.
			setExceptionResult(result, StateEnum.ERROR_BPMN_CARBON_COPY.getCode(), StateEnum.ERROR_BPMN_CARBON_COPY.getText(), e);
		}
		return result;
	}


	/**
	 * 批量保存【流程抄送】信息
	 */
	@ApiOperation(value = "批量保存信息", notes = "批量保存【流程抄送】信息", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
	@Signature
	@Override
	public APIResult<Void> saveBatch(
			@ApiParam(name = "bpmTaskCarbonCopyPos", value = "保存的数据", required = true)
			@RequestBody(required=true)List<BpmTaskCarbonCopyPo> bpmTaskCarbonCopyPos) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			bpmTaskCarbonCopy.createBatch(bpmTaskCarbonCopyPos);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.public.save"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_CARBON_COPY.getCode(), StateEnum.ERROR_BPMN_CARBON_COPY.getText(), e);
		}
		return result;

	}

	/**
	 * 【流程抄送】列表
	 */
	@SuppressWarnings("unchecked")
	@ApiOperation(value = "【流程抄送】列表", notes = "【流程抄送】列表(分页条件查询)数据")
	@Override
	public APIResult<APIPageList<BpmTaskCarbonCopyPo>> query(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true)
			@RequestBody(required=true)APIRequest request) {
		APIResult<APIPageList<BpmTaskCarbonCopyPo>> result = new APIResult<APIPageList<BpmTaskCarbonCopyPo>>();
		try {
			QueryFilter queryFilter = getQueryFilter(request);
			// Adds an equality condition on RECEIVER_ID_ with the current user id on top of the
			// request's own conditions, so the list holds only copies sent to that user.
			queryFilter.addFilterWithRealValue("RECEIVER_ID_", ContextUtil.getCurrentUserId(), ContextUtil.getCurrentUserId(), QueryOP.EQUAL);
			// Each repository flag is set just before its call and cleared in a finally block, so
			// it does not stay set on the repository when query or buildInternal throws.
			bpmTaskCarbonCopyRepository.setForUpdate();
			List<BpmTaskCarbonCopyPo> bpmTaskCarbonCopyList;
			try {
				bpmTaskCarbonCopyList = bpmTaskCarbonCopyRepository.query(queryFilter);
			} finally {
				bpmTaskCarbonCopyRepository.removeForUpdate();
			}
			// buildInternal works on the list just fetched, under its own flag, before the list is
			// wrapped into a page.
			bpmTaskCarbonCopyRepository.setBuildInternal();
			try {
				bpmTaskCarbonCopyRepository.buildInternal(bpmTaskCarbonCopyList);
			} finally {
				bpmTaskCarbonCopyRepository.removeBuildInternal();
			}
			APIPageList<BpmTaskCarbonCopyPo> apiPageList = getAPIPageList(bpmTaskCarbonCopyList);
			result.setData(apiPageList);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.public.query"));

			//流程实例待办数量
			QueryFilter countFilter = getQueryFilter(new APIRequest());
			// The count filter comes from an empty APIRequest, so the caller's conditions and
			// paging do not narrow the counts; all four parameters carry the current user id.
			String userId = ContextUtil.getCurrentUserId();
			countFilter.addParamsFilter("assignee", userId);
			countFilter.addParamsFilter("typeUser", "employee");
			countFilter.addParamsFilter("executorId", ContextUtil.getCurrentUserId());
			countFilter.addParamsFilter("receiverId", ContextUtil.getCurrentUserId());
			Map<String, Object> data = bpmTaskRepository.queryByUserCountForFmOfAll(countFilter);

			// Each entry of the count map becomes a result variable beside the page data.
			result.addAllVariable(data);
			// isMobile is false when the request does not carry it.
			boolean isMobile = RequestUtil.getBoolean(request, "isMobile", false);
			//移动端添加系统信息
			if(isMobile) {
				// "systems" is still added, as an empty list, when the system call does not
				// succeed.
				List<SystemPo> systems = Lists.newArrayList();
				APIResult<List<SystemPo>> systemResult = systemService.getTreeData();
				if(systemResult.isSuccess() && BeanUtils.isNotEmpty(systemResult)) {
					systems = systemResult.getData();
				}
				result.addVariable("systems", systems);
			}
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_CARBON_COPY.getCode(), StateEnum.ERROR_BPMN_CARBON_COPY.getText(), e);
		}
		return result;

	}

	/**
	 * 【流程抄送】明细页面
	 */
	@ApiOperation(value = "【流程抄送】明细页面", notes = "根据id查询对象信息")
	@Override
	public APIResult<BpmTaskCarbonCopyPo> get(
			@ApiParam(name="id", value = "查询id", required = true)
			@RequestParam(name="id",required=true)String id) {
		APIResult<BpmTaskCarbonCopyPo> result = new APIResult<BpmTaskCarbonCopyPo>();
		try {
			BpmTaskCarbonCopyPo bpmTaskCarbonCopy = bpmTaskCarbonCopyRepository.get(id);
			// equalsIgnoreCase makes "y" count as read, and a null flag counts as unread. If get
			// returns null, getRead throws and the catch gives an error result.
			if(!"Y".equalsIgnoreCase(bpmTaskCarbonCopy.getRead())){
				// This calls the public read method and drops its result; a failure there is
				// caught inside read and leaves this response unchanged. The data sent back was
				// loaded before marking, so it still shows the old flag.
				read(id);
			}
			result.setData(bpmTaskCarbonCopy);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.public.get"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_CARBON_COPY.getCode(), StateEnum.ERROR_BPMN_CARBON_COPY.getText(), e);
		}
		return result;

	}

	/**
	 * 删除【流程抄送】
	 */
	@ApiOperation(value = "批量删除", notes = "批量删除【流程抄送】记录", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
	@Signature
	@Override
	public APIResult<Void> remove(
			@ApiParam(name="id", value = "查询id", required = true)
	        @RequestParam(name="id",required=true)String[] ids) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// The whole id array goes to deleteByIds in one call.
			bpmTaskCarbonCopy.deleteByIds(ids);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.public.remove") );
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_CARBON_COPY.getCode(), StateEnum.ERROR_BPMN_CARBON_COPY.getText(), e);
		}
		return result;
	}

	/**
	 * 设置【流程抄送】已读
	 */
	@ApiOperation(value = "设置已读", notes = "设置【流程抄送】已读", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
	@Signature
	@Override
	public APIResult<Void> read(
            @ApiParam(name="id", value = "查询id", required = true)
            @RequestParam(name="id",required=true)String id) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			bpmTaskCarbonCopy.read(id);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.public.read"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_CARBON_COPY.getCode(), StateEnum.ERROR_BPMN_CARBON_COPY.getText(), e);
		}
		return result;
	}

}
