package com.lc.ibps.base.framework.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 替身（stubs）：替代平台框架的分页工具：把列表按顺序切成若干份大小相近的批次。
 */
public class PageUtils {
	/**
	 * 把列表切成 pageCount 份连续的子列表，各份大小至多相差 1（靠前的份多一个）；
	 * pageCount 小于 1 时整份返回；份数多于元素数时按元素数切，不产生空的子列表；空列表得到空结果。
	 */
	public static <T> List<List<T>> getAllPageDatas(int pageCount, List<T> list) {
		List<List<T>> pages = new ArrayList<List<T>>();
		if (list == null || list.isEmpty()) {
			return pages;
		}
		int count = Math.min(Math.max(pageCount, 1), list.size());
		int size = list.size() / count;
		int extra = list.size() % count;
		int from = 0;
		for (int i = 0; i < count; i++) {
			int to = from + size + (i < extra ? 1 : 0);
			pages.add(new ArrayList<T>(list.subList(from, to)));
			from = to;
		}
		return pages;
	}
}
