package com.lc.ibps.base.web.context;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.org.api.IPartyUserService;

/**
 * 替身（stubs）：替代平台框架的登录上下文。登录不在本服务内重建：当前用户取自请求头 X-User-Id，
 * 在组织服务的用户替身中查找；后台线程可用 setCurrentUser 设定。无请求头时没有当前用户。
 */
public class ContextUtil {
	public static final String USER_HEADER = "X-User-Id";
	private static final String USER_ATTRIBUTE = ContextUtil.class.getName() + ".user";
	private static final ThreadLocal<User> CURRENT_USER = new ThreadLocal<User>();

	public static User getCurrentUser() {
		User user = CURRENT_USER.get();
		if (user != null) {
			return user;
		}
		ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
		if (attributes == null) {
			return null;
		}
		HttpServletRequest request = attributes.getRequest();
		user = (User) request.getAttribute(USER_ATTRIBUTE);
		String userId = request.getHeader(USER_HEADER);
		if (user == null && StringUtil.isNotBlank(userId)) {
			user = AppUtil.getBean(IPartyUserService.class).get(userId.trim()).getData();
			request.setAttribute(USER_ATTRIBUTE, user);
		}
		return user;
	}

	public static void setCurrentUser(User user) {
		CURRENT_USER.set(user);
	}

	public static String getCurrentUserId() {
		User user = getCurrentUser();
		return user == null ? null : user.getUserId();
	}

	public static boolean isSuper() {
		User user = getCurrentUser();
		return user != null && user.isSuper();
	}

	public static void cleanAll() {
		CURRENT_USER.remove();
	}
}
