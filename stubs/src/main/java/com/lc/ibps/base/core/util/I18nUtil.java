package com.lc.ibps.base.core.util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

import com.lc.ibps.api.base.constants.StateEnum;

/**
 * 替身（stubs）：替代平台框架的国际化工具：读取类路径上全部 messages*.properties（UTF-8），
 * 参数按 {0}、{1} 填入；键 state.&lt;code&gt; 缺省时取 StateEnum 的文本（String.format 模板，参数按 %s 填入）。
 */
public class I18nUtil {
	private static volatile Properties messages;

	public static String getMessage(String key, Object... args) {
		String text = load().getProperty(key);
		if (text == null && key != null && key.startsWith("state.")) {
			StateEnum state = StateEnum.fromCode(Integer.parseInt(key.substring(6)));
			text = state == null ? null : state.getText();
			if (text != null && args != null && args.length > 0) {
				return String.format(text, args);
			}
		}
		if (text == null) {
			return key;
		}
		return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
	}

	private static Properties load() {
		if (messages == null) {
			synchronized (I18nUtil.class) {
				if (messages == null) {
					Properties props = new Properties();
					try {
						for (Resource resource : new PathMatchingResourcePatternResolver().getResources("classpath*:messages*.properties")) {
							try (Reader reader = new InputStreamReader(resource.getInputStream(), StandardCharsets.UTF_8)) {
								props.load(reader);
							}
						}
					} catch (IOException e) {
						throw new IllegalStateException(e);
					}
					messages = props;
				}
			}
		}
		return messages;
	}
}
