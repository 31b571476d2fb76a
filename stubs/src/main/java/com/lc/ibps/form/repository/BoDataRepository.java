package com.lc.ibps.form.repository;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * 替身（stubs）：表单服务业务数据表 FORM_BO_DATA 的仓库：每行一条业务对象数据（JSON）。
 */
@Repository
public class BoDataRepository {
	@Resource
	private JdbcTemplate jdbcTemplate;

	public String getData(String boCode, String id) {
		return jdbcTemplate.query("SELECT DATA_ FROM FORM_BO_DATA WHERE BO_CODE_ = ? AND ID_ = ?", rs -> rs.next() ? rs.getString(1) : null, boCode, id);
	}

	/** 有则更新，无则新增。 */
	public void save(String boCode, String id, String data) {
		if (jdbcTemplate.update("UPDATE FORM_BO_DATA SET DATA_ = ?, UPDATE_TIME_ = CURRENT_TIMESTAMP WHERE BO_CODE_ = ? AND ID_ = ?", data, boCode, id) == 0) {
			jdbcTemplate.update("INSERT INTO FORM_BO_DATA (ID_, BO_CODE_, DATA_, CREATE_TIME_) VALUES (?, ?, ?, CURRENT_TIMESTAMP)", id, boCode, data);
		}
	}
}
