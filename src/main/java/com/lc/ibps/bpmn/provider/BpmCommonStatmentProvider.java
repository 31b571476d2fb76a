/*
 * Serves HTTP endpoints for common statements (BpmCommonStatmentPo), with list, detail, save,
 * batch delete, set-default and enable/disable. Reads go through the repository. Writes go through
 * the service bean (save) or the domain bean (delete, default, enabled), and those three methods
 * are also marked with @Signature. Listing limits non-super users to their own rows.
 * queryIncludeNull also returns the user's default and latest statement as extra result variables
 * and times its stages with a stopwatch. Each method catches exceptions and reports them as
 * ERROR_BPMN on the returned APIResult.
 */
package com.lc.ibps.bpmn.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.monitor.StopWatchUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmCommonStatmentMgrService;
import com.lc.ibps.bpmn.api.IBpmCommonStatmentService;
import com.lc.ibps.bpmn.domain.BpmCommonStatment;
import com.lc.ibps.bpmn.persistence.entity.BpmCommonStatmentPo;
import com.lc.ibps.bpmn.repository.BpmCommonStatmentRepository;
import com.lc.ibps.bpmn.service.BpmCommonStatmentService;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.event.Level;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * <pre>
 * 描述：BpmCommonStatment 服务管理
 * </pre>
 */
@Api(tags = "个人办公-常用语", value = "常用语管理")
@Service
public class BpmCommonStatmentProvider extends GenericProvider implements IBpmCommonStatmentService,IBpmCommonStatmentMgrService {
	/**
	 * Lazy injection delays resolving each of these three beans until first use.
	 */
	@Resource
	@Lazy
	private BpmCommonStatmentRepository bpmCommonStatmentRepository;
	
	/**
	 * Domain bean used for the write operations delete, set-default and enable/disable.
	 */
	@Resource
	@Lazy
	private BpmCommonStatment bpmCommonStatment;
	
	/**
	 * Service that performs the save and supplies the message returned to the caller.
	 */
	@Resource
	@Lazy
	private BpmCommonStatmentService bpmCommonStatmentService;
	
	/**
	 * 返回【常用语】JSON列表数据。
	 * 
	 * @param request
	 *            APIRequest
	 * @return APIResult<APIPageList<BpmCommonStatmentPo>> 
	 */
	@ApiOperation(value = "【常用语】列表", notes = "【常用语】列表(分页条件查询)数据")
	@Override
	public APIResult<APIPageList<BpmCommonStatmentPo>> query(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true)@RequestBody(required=true) APIRequest request) {
		APIResult<APIPageList<BpmCommonStatmentPo>> result = new APIResult<APIPageList<BpmCommonStatmentPo>>();
		try{
			QueryFilter queryFilter = getQueryFilter(request);
			// Super users see every statement; anyone else gets an extra CREATE_BY_ = own user id
			// condition, so a non-super user with id "u1" only sees rows created by "u1".
			if (!ContextUtil.isSuper()) {
				User user = ContextUtil.getCurrentUser();
				queryFilter.addFilterWithRealValue("CREATE_BY_",user.getUserId(),user.getUserId(),QueryOP.EQUAL);
			}
			List<BpmCommonStatmentPo> bpmCommonStatmentList = bpmCommonStatmentRepository.query(queryFilter);
			
			APIPageList<BpmCommonStatmentPo> apiPageList = getAPIPageList(bpmCommonStatmentList);
			result.setData( apiPageList);
		}catch(Exception e){
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
	
	/**
	 * 返回【常用语】明细数据。
	 * 
	 * @param id
	 *            String
	 * @return APIResult<BpmCommonStatmentPo> 
	 */
	@ApiOperation(value = "【常用语】明细页面", notes = "根据id查询对象信息")
	@Override
	public APIResult<BpmCommonStatmentPo> get(@ApiParam(name = "id", value = "查询id", required = true)@RequestParam(name = "id", required = true) String id) {
		APIResult<BpmCommonStatmentPo> result = new APIResult<BpmCommonStatmentPo>();
		try{
			BpmCommonStatmentPo bpmCommonStatment = bpmCommonStatmentRepository.get(id);
			result.setData(bpmCommonStatment);
		}catch(Exception e){
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
	
	/**
	 * 保存BpmCommonStatment信息
	 * 
	 * @return APIResult 
	 */
	@ApiOperation(value = "保存信息", notes = "保存【常用语】信息", extensions = { 
			@Extension(properties = { 
				@ExtensionProperty(name = "submitCtrl", value = "Y") 
		}) })
	@Override
	@Signature
	public APIResult<Void> save(@ApiParam(name = "bpmCommonStatmentPo", value = "保存的数据", required = true) @RequestBody(required=true) BpmCommonStatmentPo bpmCommonStatmentPo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// The creator is always overwritten with the current user, so any createBy sent in the
			// request body is ignored.
			bpmCommonStatmentPo.setCreateBy(ContextUtil.getCurrentUserId());
			// The service's returned string becomes the result message.
			String mes = bpmCommonStatmentService.save(bpmCommonStatmentPo);
			result.setMessage(mes);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
	
	/**
	 * 批量删除BpmCommonStatment信息
	 * 
	 * @return APIResult 
	 */
	@ApiOperation(value = "批量删除", notes = "批量删除【常用语】记录", extensions = { 
			@Extension(properties = { 
				@ExtensionProperty(name = "submitCtrl", value = "Y") 
		}) })
	@Override
	@Signature
	public APIResult<Void> remove(@ApiParam(name = "ids", value = "查询id数组", required = true)@RequestParam(name = "ids", required = true) String[] ids) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// All ids in the array are passed in one call, and the success message below is set
			// only if that call does not throw.
			bpmCommonStatment.deleteByIds(ids);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmCommonStatmentProvider.remove"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
	
	@ApiOperation(value = "查询含null的常用语", notes = "查询含null的常用语")
	@Override
	public APIResult<APIPageList<BpmCommonStatmentPo>> queryIncludeNull(@ApiParam(name = "request", value = "传入请求json字符串", required = true) @RequestBody(required=true) APIRequest request) {
		APIResult<APIPageList<BpmCommonStatmentPo>> result = new APIResult<APIPageList<BpmCommonStatmentPo>>();
		// A fresh unique id keys this request's local stopwatch, so timings of concurrent calls
		// stay separate.
		String localId = UniqueIdUtil.getId();
		String step = "stop watch query include null";
		StopWatchUtil.initAndStartLocal(localId, Level.DEBUG, step, "query include null");
		try {
			QueryFilter queryFilter = getQueryFilter(request);
			
			String action = request.getParameter("action");
					
			String curUser = request.getParameter("curUser");
			
			// If the request carries an action parameter it is added to the filter; otherwise
			// action falls back to the filter's own ACTION_ param, which may be null. Example: no
			// action parameter, but params hold ACTION_="agree", so "agree" is used for the
			// default and latest lookups below.
			if (BeanUtils.isNotEmpty(action)) {
				queryFilter.addParamsFilter("action",action);
			} else {
				action = (String)queryFilter.getParams().get("ACTION_");
			}
			
			// The creator restriction is added only when curUser is exactly the string "true"; any
			// other value leaves the list unrestricted.
			if (BeanUtils.isNotEmpty(curUser) && "true".equals(curUser)) {
				queryFilter.addFilterWithRealValue("CREATE_BY_",ContextUtil.getCurrentUserId(),ContextUtil.getCurrentUserId(),QueryOP.EQUAL);
			}
			
			StopWatchUtil.stopAndStartNewLocal(localId, step, "bpmCommonStatmentRepository.findByParams");
			// This lookup uses only action, the current user id and a literal "Y", not the
			// request's filter. Its first element, if any, is exposed as the "def" variable.
			List<BpmCommonStatmentPo> bpmCommonStatmentPoList = bpmCommonStatmentRepository.findByParams(action, ContextUtil.getCurrentUserId(), null, "Y");
			if (BeanUtils.isNotEmpty(bpmCommonStatmentPoList)) {
				result.addVariable("def", bpmCommonStatmentPoList.get(0));
			}
			// The single record returned for the same action, user and "Y" is exposed as the
			// "latest" variable, and only when it is non-empty.
			BpmCommonStatmentPo bpmCommonStatmentPo = bpmCommonStatmentRepository.getLastByParams(action, ContextUtil.getCurrentUserId(), "Y");
			if (BeanUtils.isNotEmpty(bpmCommonStatmentPo)) {
				result.addVariable("latest", bpmCommonStatmentPo);
			}
			
			StopWatchUtil.stopAndStartNewLocal(localId, step, "bpmCommonStatmentRepository.queryIncludeNull");
			// The paged data itself comes from the full query filter, separately from the def and
			// latest lookups above.
			List<BpmCommonStatmentPo> bpmCommonStatmentList = bpmCommonStatmentRepository.queryIncludeNull(queryFilter);
			
			APIPageList<BpmCommonStatmentPo> apiPageList = getAPIPageList(bpmCommonStatmentList);
			result.setData( apiPageList);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}finally {
			// Runs in finally so the stopwatch is stopped and printed even when an exception was
			// recorded.
			StopWatchUtil.stopAndPrintLocal(localId, step);
		}
		return result;
	}
	
	@ApiOperation(value = "设置默认常用语", notes = "设置默认常用语", extensions = { 
			@Extension(properties = { 
				@ExtensionProperty(name = "submitCtrl", value = "Y") 
		}) })
	@Override
	@Signature
	public APIResult<Void> setDefault(@ApiParam(name = "id", value = "查询id", required = true)@RequestParam(name = "id", required = true) String id) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// The domain bean applies the default change for this id; on success a localized
			// confirmation message is set.
			bpmCommonStatment.setDefault(id);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmCommonStatmentProvider.setDefault"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
	
	@ApiOperation(value = "设置启用/禁用常用语", notes = "设置启用/禁用常用语", extensions = { 
			@Extension(properties = { 
				@ExtensionProperty(name = "submitCtrl", value = "Y") 
		}) })
	@Override
	@Signature
	public APIResult<Void> updateEnabled(@ApiParam(name = "id", value = "查询id", required = true)@RequestParam(name = "id", required = true) String id, @ApiParam(name = "enabled", value = "状态：Y/N", required = true)@RequestParam(name = "enabled", required = true) String enabled) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// Only the id and the enabled value ("Y"/"N" per the parameter doc) are passed on;
			// unlike the other write methods, no success message is set.
			bpmCommonStatment.updateEnabled(id, enabled);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
}
