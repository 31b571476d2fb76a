/*
 * Gives the provider tests a Spring context with MockMvc and JDBC, plus helpers. send posts a
 * request as a given user and parses the JSON reply, query builds the parameter body the query
 * endpoints take, await polls for asynchronous effects, and count reads row counts directly.
 */
package com.lc.ibps;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.function.Supplier;

import javax.annotation.Resource;

import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 接口测试基类：以用户（请求头 X-User-Id）调用真实接口并解析返回的 JSON。
 * 示例数据的用户：1 admin（超级管理员）、2 zhangsan、3 lisi、4 wangwu。
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class ProviderTestSupport {
	/**
	 * Shared by all tests for parsing replies and for quoting values in query.
	 */
	protected static final ObjectMapper MAPPER = new ObjectMapper();

	@Resource
	protected MockMvc mockMvc;
	@Resource
	protected JdbcTemplate jdbcTemplate;

	/** 以 JSON 为请求体调用；params 为成对的请求参数名与值。 */
	protected JsonNode send(String userId, String url, String body, String... params) throws Exception {
		MockHttpServletRequestBuilder request = post(url);
		// A null user sends no X-User-Id header, so the request runs without a user.
		if (userId != null) {
			request.header("X-User-Id", userId);
		}
		// Without a body no content type is set, which makes this a plain form-parameter POST.
		if (body != null) {
			request.contentType(MediaType.APPLICATION_JSON).content(body);
		}
		// Reads params as name, value pairs, so an odd count throws ArrayIndexOutOfBoundsException
		// on the last name. For example, ("id", "ah1") adds id=ah1.
		for (int i = 0; i < params.length; i += 2) {
			request.param(params[i], params[i + 1]);
		}
		// Decodes as UTF-8 so replies with Chinese text compare correctly.
		String text = mockMvc.perform(request).andReturn().getResponse().getContentAsString(java.nio.charset.StandardCharsets.UTF_8);
		return MAPPER.readTree(text);
	}

	protected JsonNode call(String userId, String url, String... params) throws Exception {
		return send(userId, url, null, params);
	}

	/** 查询请求体：成对的参数名与值。 */
	protected static String query(String... params) throws Exception {
		// For example, query("A", "x") gives {"parameters":[{"key":"A","value":"x"}]}. With no
		// params it gives an empty list.
		StringBuilder sb = new StringBuilder("{\"parameters\":[");
		for (int i = 0; i < params.length; i += 2) {
			// writeValueAsString adds the quotes and escapes quotes and backslashes in keys and
			// values.
			sb.append(i > 0 ? "," : "").append("{\"key\":").append(MAPPER.writeValueAsString(params[i]))
					.append(",\"value\":").append(MAPPER.writeValueAsString(params[i + 1])).append("}");
		}
		return sb.append("]}").toString();
	}

	/** 轮询等待条件成立（最多约 10 秒），超时仍不成立则断言失败。 */
	protected static void await(Supplier<Boolean> done) throws InterruptedException {
		// Up to 100 checks 100 ms apart, about 10 seconds; it stops early once the condition
		// holds.
		for (int i = 0; i < 100 && !done.get(); i++) {
			Thread.sleep(100);
		}
		// Checks once more after the loop, so a condition that becomes true on the last sleep
		// still passes.
		assertTrue(done.get());
	}

	/** 计数查询：sql 为 FROM 之后的部分（表名与条件）。 */
	protected int count(String sql, Object... args) {
		// For example, count("T WHERE A = ?", v) runs SELECT COUNT(*) FROM T WHERE A = ? with v
		// bound.
		return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM " + sql, Integer.class, args);
	}
}
