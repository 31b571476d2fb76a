package com.lc.ibps.base.core.util;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lc.ibps.base.core.util.string.StringUtil;

/**
 * 替身（stubs）：替代平台框架的 JSON 工具（Jackson）。
 */
public class JacksonUtil {
	private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public static ObjectMapper getMapper() {
		return MAPPER;
	}

	public static <T> List<T> getDTOList(String json, Class<T> clazz) {
		try {
			return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, clazz));
		} catch (Exception e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public static <T> T getDTO(String json, Class<T> clazz) {
		if (StringUtil.isBlank(json)) {
			return null;
		}
		try {
			return MAPPER.readValue(json, clazz);
		} catch (Exception e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/** 空文本得到 null。 */
	public static Map<String, Object> toMap(String json) {
		if (StringUtil.isBlank(json)) {
			return null;
		}
		try {
			return MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {
			});
		} catch (Exception e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public static String toJsonString(Object o) {
		try {
			return MAPPER.writeValueAsString(o);
		} catch (Exception e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	private static JsonNode readTree(String json) {
		if (StringUtil.isBlank(json)) {
			return null;
		}
		try {
			return MAPPER.readTree(json);
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean isJsonArray(String json) {
		JsonNode node = readTree(json);
		return node != null && node.isArray();
	}

	/** 文本是非空的 JSON 对象或数组。 */
	public static boolean isNotEmpty(String json) {
		JsonNode node = readTree(json);
		return node != null && node.isContainerNode() && node.size() > 0;
	}

	public static boolean isEmpty(Object json) {
		return json == null || !isNotEmpty(json instanceof String ? (String) json : toJsonString(json));
	}

	/** 取 JSON 对象中某键的文本值，缺省为 null。 */
	public static String getString(String json, String key) {
		JsonNode node = readTree(json);
		JsonNode value = node == null ? null : node.get(key);
		return value == null || value.isNull() ? null : value.isValueNode() ? value.asText() : value.toString();
	}
}
