package com.lc.ibps.cloud.provider;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.framework.repository.PageList;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 替身（stubs）：替代平台框架的服务提供者基类：请求到查询条件、分页结果与异常结果的转换。
 */
public abstract class GenericProvider {
	protected Logger logger = LoggerFactory.getLogger(getClass());

	/** 请求参数全部放入命名参数；与表字段同名的参数由仓库作为相等条件使用。 */
	protected QueryFilter getQueryFilter(APIRequest request) {
		DefaultQueryFilter queryFilter = new DefaultQueryFilter();
		for (APIRequest.Parameter parameter : request.getParameters()) {
			if (parameter.getKey() != null) {
				queryFilter.addParamsFilter(parameter.getKey(), parameter.getValue());
			}
		}
		if (request.getRequestPage() != null) {
			queryFilter.setPage(new Page(request.getRequestPage().getPageNo(), request.getRequestPage().getLimit()));
		}
		for (APIRequest.Sort sort : request.getSorts()) {
			queryFilter.addSort(sort.getField(), sort.getOrder());
		}
		return queryFilter;
	}

	protected QueryFilter getQueryFilter() {
		return new DefaultQueryFilter();
	}

	protected <T> APIPageList<T> getAPIPageList(List<T> list) {
		Page page;
		if (list instanceof PageList) {
			page = ((PageList<T>) list).getPage();
		} else {
			page = new Page(1, list == null ? 0 : list.size());
			page.setTotalCount(list == null ? 0 : list.size());
		}
		return new APIPageList<T>(list, page);
	}

	/** 业务异常自带状态时以其状态与消息为准。 */
	protected void setExceptionResult(APIResult<?> result, int state, String cause, Exception e) {
		result.setState(state);
		result.setCause(cause);
		result.setMessage(e == null ? cause : e.getMessage());
		if (e instanceof BaseException && ((BaseException) e).getState() != null) {
			result.setState(((BaseException) e).getState());
			result.setCause(e.getMessage());
		}
		if (e != null) {
			logger.warn(cause, e);
		}
	}

	/** 接口在 try 之外抛出的业务异常：以 APIResult 应答，状态与消息取自异常。 */
	@ExceptionHandler(BaseException.class)
	public APIResult<Void> handleBaseException(BaseException e) {
		APIResult<Void> result = new APIResult<Void>();
		setExceptionResult(result, StateEnum.ERROR_SYSTEM_RESOURCES.getCode(), e.getMessage(), e);
		return result;
	}

	protected HttpServletRequest getRequest() {
		ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
		return attributes == null ? null : attributes.getRequest();
	}

	protected MapBuilder b() {
		return new MapBuilder();
	}

	public static class MapBuilder {
		private final Map<String, Object> map = new LinkedHashMap<String, Object>();

		public MapBuilder a(String key, Object value) {
			map.put(key, value);
			return this;
		}

		public Map<String, Object> p() {
			return map;
		}
	}
}
