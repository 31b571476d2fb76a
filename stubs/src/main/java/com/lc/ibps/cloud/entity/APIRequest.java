package com.lc.ibps.cloud.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 替身（stubs）：替代平台框架的查询请求体：parameters（key/value 列表）、requestPage（pageNo、limit）、
 * sorts（field、order 列表）。
 */
public class APIRequest {
	private List<Parameter> parameters = new ArrayList<Parameter>();
	private RequestPage requestPage;
	private List<Sort> sorts = new ArrayList<Sort>();

	public String getParameter(String name) {
		for (Parameter parameter : parameters) {
			if (parameter.getKey() != null && parameter.getKey().equals(name)) {
				return parameter.getValue();
			}
		}
		return null;
	}

	public void addParameters(String key, String value) {
		Parameter parameter = new Parameter();
		parameter.setKey(key);
		parameter.setValue(value);
		parameters.add(parameter);
	}

	public List<Parameter> getParameters() {
		return parameters;
	}

	public void setParameters(List<Parameter> parameters) {
		this.parameters = parameters == null ? new ArrayList<Parameter>() : parameters;
	}

	public RequestPage getRequestPage() {
		return requestPage;
	}

	public void setRequestPage(RequestPage requestPage) {
		this.requestPage = requestPage;
	}

	public List<Sort> getSorts() {
		return sorts;
	}

	public void setSorts(List<Sort> sorts) {
		this.sorts = sorts == null ? new ArrayList<Sort>() : sorts;
	}

	public static class Parameter {
		private String key;
		private String value;

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}

	public static class RequestPage {
		private int pageNo = 1;
		private int limit = 20;

		public int getPageNo() {
			return pageNo;
		}

		public void setPageNo(int pageNo) {
			this.pageNo = pageNo;
		}

		public int getLimit() {
			return limit;
		}

		public void setLimit(int limit) {
			this.limit = limit;
		}
	}

	public static class Sort {
		private String field;
		private String order;

		public String getField() {
			return field;
		}

		public void setField(String field) {
			this.field = field;
		}

		public String getOrder() {
			return order;
		}

		public void setOrder(String order) {
			this.order = order;
		}
	}
}
