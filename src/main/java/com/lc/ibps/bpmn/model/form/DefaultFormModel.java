/*
 * Carries the form description that IFormModel exposes, as independent plain properties. Callers
 * must fill every field they later read, because no defaults are derived here.
 */
package com.lc.ibps.bpmn.model.form;

import com.lc.ibps.bpmn.api.model.form.FormCategory;
import com.lc.ibps.bpmn.api.model.form.IFormModel;

/**
 * 表单模型：流程表单的类型、表单 key、表单来源、表单定义数据（JSON）以及是否含意见控件。
 */
public class DefaultFormModel implements IFormModel, java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private FormCategory type;
	private String key;
	private String formSource;
	private String formData;
	/**
	 * A primitive boolean, so it reads false until setFormOpinion(true) is called. hasFormOpinion
	 * returns it unchanged.
	 */
	private boolean formOpinion;

	@Override
	public FormCategory getType() {
		return type;
	}

	public void setType(FormCategory type) {
		this.type = type;
	}

	@Override
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@Override
	public String getFormSource() {
		return formSource;
	}

	public void setFormSource(String formSource) {
		this.formSource = formSource;
	}

	@Override
	public String getFormData() {
		return formData;
	}

	public void setFormData(String formData) {
		this.formData = formData;
	}

	@Override
	public boolean hasFormOpinion() {
		return formOpinion;
	}

	public void setFormOpinion(boolean formOpinion) {
		this.formOpinion = formOpinion;
	}
}
