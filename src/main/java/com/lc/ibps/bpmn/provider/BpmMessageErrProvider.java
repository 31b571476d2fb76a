/*
 * Records and lists process error messages. Paged queries pass the caller's conditions straight to
 * BpmMessageErrRepository. saveRecordData converts a raw key/value map into a BpmMessageErrPo
 * through FwExecErrUtil and persists it through the BpmMessageErr domain bean. Both methods catch
 * any exception and report it on the returned APIResult with the ERROR_BPM_MESSAGE_ERR code and
 * text. A single bean serves both the management and the plain service interface.
 */
package com.lc.ibps.bpmn.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.bpmn.api.IBpmMessageErrMgrService;
import com.lc.ibps.bpmn.api.IBpmMessageErrService;
import com.lc.ibps.bpmn.domain.BpmMessageErr;
import com.lc.ibps.bpmn.persistence.entity.BpmMessageErrPo;
import com.lc.ibps.bpmn.repository.BpmMessageErrRepository;
import com.lc.ibps.bpmn.utils.FwExecErrUtil;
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
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;

@Api(tags = "流程异常信息记录", value = "流程异常信息记录控制类")
@Service
public class BpmMessageErrProvider extends GenericProvider implements IBpmMessageErrMgrService, IBpmMessageErrService {

	@Resource
	@Lazy
	private BpmMessageErr bpmMessageErr;
	@Resource
	@Lazy
	private BpmMessageErrRepository bpmMessageErrRepository;

	/**
	 * 查询【流程异常信息记录】信息.
	 * <pre>
	 * 输入: 查询条件帅选。
	 * 输出：根据查询条件，查出的列表的数组。
	 * </pre>
	 * 
	 * @param request 接口调用格式参数类：Request。
	 * @return APIResult&#60;APIPageList&#60;BpmMessageErrPo&#62;&#62; json 定制格式对象: APIResult
	 */
	@Override
	@ApiOperation(value = "流程异常信息记录列表(分页)", notes = "根据传入参数查询，并返回流程异常信息记录列表")
	public APIResult<APIPageList<BpmMessageErrPo>> query(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<BpmMessageErrPo>> result = new APIResult<APIPageList<BpmMessageErrPo>>();
		try {
			QueryFilter queryFilter = getQueryFilter(request);// 获取分页、查询条件组装对象：QueryFilter。
			// No extra filter is added, so every record matching the caller's own conditions is
			// returned.
			List<BpmMessageErrPo> bpmMessageErrPos = bpmMessageErrRepository.query(queryFilter);
			APIPageList<BpmMessageErrPo> apiPageList = getAPIPageList(bpmMessageErrPos);
			result.setData(apiPageList);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPM_MESSAGE_ERR.getCode(), StateEnum.ERROR_BPM_MESSAGE_ERR.getText(), e);
		}
		return result;
	}
	

	/**
	 * 保存【流程异常信息记录】信息.
	 * <pre>
	 * 输入：记录数据。
	 * 输出：状态信息。
	 * </pre>
	 * 
	 * @param recordDataMap 记录数据
	 * @return APIResult&#60;Void&#62; json 定制格式对象: APIResult
	 */
	@Signature
	@Override
	@ApiOperation(value = "保存【流程异常信息记录】", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})}, notes = "保存【流程异常信息记录】")
	public APIResult<Void> saveRecordData(@ApiParam(name = "recordDataMap", value = "记录数据", required = true) @RequestBody(required = true) Map<String, Object> recordDataMap) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// Which map keys matter, and how they become entity fields, is decided by
			// FwExecErrUtil; a conversion failure is caught below like a save failure.
			BpmMessageErrPo bpmMessageErrPo = FwExecErrUtil.buildBpmMessageErrPo(recordDataMap);
			bpmMessageErr.save(bpmMessageErrPo);
			// The saved message is set only after save returns; if any step throws, the catch
			// overwrites the result with the error code.
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.public.save"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPM_MESSAGE_ERR.getCode(), StateEnum.ERROR_BPM_MESSAGE_ERR.getText(), e);
		}
		return result;
	}

}
