/*
 * Pairs a form category with a form value string, both read through IExtForm. Both start null and
 * change only through their setters.
 */
package com.lc.ibps.bpmn.model.define;

import com.lc.ibps.bpmn.api.model.form.FormCategory;
import com.lc.ibps.bpmn.api.model.node.IExtForm;

/**
 * 流程表单设置。
 */
public class DefaultExtForm implements IExtForm, java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private FormCategory type;
	private String formValue;

	@Override
	public FormCategory getType() {
		return type;
	}

	public void setType(FormCategory type) {
		this.type = type;
	}

	@Override
	public String getFormValue() {
		return formValue;
	}

	public void setFormValue(String formValue) {
		this.formValue = formValue;
	}
}
