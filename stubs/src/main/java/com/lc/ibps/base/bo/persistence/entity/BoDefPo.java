package com.lc.ibps.base.bo.persistence.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * 替身（stubs）：替代表单服务的业务对象定义（表 FORM_BO_DEF）：pk 为主键字段，fk 为子对象指向父对象的外键字段，parentId 为父对象定义。
 */
public class BoDefPo extends AbstractPo {
	private static final long serialVersionUID = 1L;

	private String code;
	private String name;
	private Integer version;
	private String pk;
	private String fk;
	private String formKey;
	private String parentId;

	/** 主键属性。 */
	@JsonIgnore
	public BoAttrPo getPkAttr() {
		BoAttrPo attr = new BoAttrPo();
		attr.setCode(pk);
		return attr;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public String getPk() {
		return pk;
	}

	public void setPk(String pk) {
		this.pk = pk;
	}

	public String getFk() {
		return fk;
	}

	public void setFk(String fk) {
		this.fk = fk;
	}

	public String getFormKey() {
		return formKey;
	}

	public void setFormKey(String formKey) {
		this.formKey = formKey;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
}
