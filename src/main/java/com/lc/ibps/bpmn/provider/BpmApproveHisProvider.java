/*
 * Serves read-only HTTP endpoints for approval-history records of type BpmApprovePo, with a paged,
 * filtered list and a lookup of one record by id. Both methods call the lazily injected repository
 * and wrap its answer in an APIResult. Any exception is caught and turned into an ERROR_BPMN code
 * and text on the result instead of being thrown to the caller.
 */
package com.lc.ibps.bpmn.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.bpmn.api.IBpmApproveHisService;
import com.lc.ibps.bpmn.persistence.entity.BpmApprovePo;
import com.lc.ibps.bpmn.repository.BpmApproveRepository;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * <pre>
 * 描述：办理历史明细	显示控制类
 * </pre>
 *
 */
@Api(tags = "流程审批", value = "流程审批历史控制类")
@Service
public class BpmApproveHisProvider extends GenericProvider implements IBpmApproveHisService {
	/**
	 * Injected lazily, so the repository bean is resolved on first use rather than when this
	 * provider is created.
	 */
	@Resource
	@Lazy
	private BpmApproveRepository bpmApproveHisRepository;
	
	/**
	 * 返回【流程审批历史】JSON列表数据。
	 * 
	 * @param request
	 *            APIRequest
	 * @return APIResult<APIPageList<BpmApprovePo>> 
	 */
	@ApiOperation(value = "【流程审批历史】列表", notes = "【流程审批历史】列表(分页条件查询)数据")
	@Override
	public APIResult<APIPageList<BpmApprovePo>> query(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true)@RequestBody(required=true) APIRequest request) {
		APIResult<APIPageList<BpmApprovePo>> result = new APIResult<APIPageList<BpmApprovePo>>();
		try{
			// Converts the incoming request into the QueryFilter that carries the conditions and
			// paging the repository applies.
			QueryFilter queryFilter = getQueryFilter(request);

			List<BpmApprovePo> bpmApproveHisList = bpmApproveHisRepository.query(queryFilter);
			
			// Wraps the queried rows into the paged list shape the API returns.
			APIPageList<BpmApprovePo> apiPageList = getAPIPageList(bpmApproveHisList);
			result.setData( apiPageList);
		}catch(Exception e){
			// Failures still return a result object; the caller sees the ERROR_BPMN code and text
			// plus the exception instead of data.
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
	
	/**
	 * 返回【流程审批历史】明细数据。
	 * 
	 * @param id
	 *            String
	 * @return APIResult<BpmApprovePo> 
	 */
	@ApiOperation(value = "【流程审批历史】明细页面", notes = "根据id查询对象信息")
	@Override
	public APIResult<BpmApprovePo> get(@ApiParam(name = "id", value = "查询id", required = true)@RequestParam(name = "id", required = true) String id) {
		APIResult<BpmApprovePo> result = new APIResult<BpmApprovePo>();
		try{
			// Whatever the repository returns for the id, including no record, is set as the data
			// unchanged.
			BpmApprovePo bpmApproveHis = bpmApproveHisRepository.get(id);
			result.setData(bpmApproveHis);
		}catch(Exception e){
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
}
