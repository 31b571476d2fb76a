package com.lc.ibps.base.framework.id;

import cn.hutool.core.util.IdUtil;

/**
 * 替身（stubs）：替代平台框架的主键生成（雪花算法）。
 */
public class UniqueIdUtil {
	public static String getId() {
		return IdUtil.getSnowflakeNextIdStr();
	}
}
