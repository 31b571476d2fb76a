package com.lc.ibps.form.repository;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * 替身（stubs）：替代表单服务的表单定义表 FORM_DEF 的仓库：每行一个表单，FORM_DATA_ 为表单定义 JSON。
 */
@Repository
public class FormDefRepository {
	@Resource
	private JdbcTemplate jdbcTemplate;

	public String getFormData(String formKey) {
		return jdbcTemplate.query("SELECT FORM_DATA_ FROM FORM_DEF WHERE KEY_ = ?", rs -> rs.next() ? rs.getString(1) : null, formKey);
	}
}
