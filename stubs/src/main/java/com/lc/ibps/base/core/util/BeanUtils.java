package com.lc.ibps.base.core.util;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.SerializationUtils;

/**
 * 替身（stubs）：替代平台框架的对象工具：判空与复制。
 */
public class BeanUtils {
	public static boolean isEmpty(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof CharSequence) {
			return ((CharSequence) o).toString().trim().isEmpty();
		}
		if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		}
		if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		if (o.getClass().isArray()) {
			return Array.getLength(o) == 0;
		}
		return false;
	}

	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}

	/** 复制：列表与映射得到新的可修改副本，其它可序列化对象深复制。 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T> T copy(T o) {
		if (o instanceof List) {
			return (T) new ArrayList((List) o);
		}
		if (o instanceof Map) {
			return (T) new HashMap((Map) o);
		}
		if (o instanceof Serializable) {
			return (T) SerializationUtils.deserialize(SerializationUtils.serialize(o));
		}
		return o;
	}
}
