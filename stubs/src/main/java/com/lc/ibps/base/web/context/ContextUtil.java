package com.lc.ibps.base.web.context;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import com.lc.ibps.api.base.model.PartyEntity;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.persistence.entity.ContextModelVo;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.org.api.IPartyEntityService;
import com.lc.ibps.org.api.IPartyUserService;

/**
 * 替身（stubs）：替代平台框架的登录上下文。登录不在本服务内重建：当前用户取自请求头 X-User-Id，
 * 在组织服务的用户替身中查找；后台线程可用 setCurrentUser 设定。无请求头时没有当前用户。
 * 访问令牌只是线程内设定的值；getContextVo / setContextVo 用于把用户、令牌与租户交给其它线程。
 */
public class ContextUtil {
	public static final String USER_HEADER = "X-User-Id";
	private static final String USER_ATTRIBUTE = ContextUtil.class.getName() + ".user";
	private static final ThreadLocal<User> CURRENT_USER = new ThreadLocal<User>();
	private static final ThreadLocal<String> CURRENT_ACCESS_TOKEN = new ThreadLocal<String>();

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

	/** 当前用户所属的第一个组织。 */
	private static PartyEntity getCurrentOrg() {
		String userId = getCurrentUserId();
		if (userId == null) {
			return null;
		}
		for (PartyEntity entity : AppUtil.getBean(IPartyEntityService.class).findByUserId(userId).getData()) {
			if ("org".equals(entity.getPartyType())) {
				return entity;
			}
		}
		return null;
	}

	public static String getCurrentOrgId() {
		PartyEntity org = getCurrentOrg();
		return org == null ? null : org.getId();
	}

	public static String getCurrentOrgName() {
		PartyEntity org = getCurrentOrg();
		return org == null ? null : org.getName();
	}

	public static void setCurrentAccessToken(String token) {
		CURRENT_ACCESS_TOKEN.set(token);
	}

	public static String getCurrentAccessToken() {
		return CURRENT_ACCESS_TOKEN.get();
	}

	/** 当前线程上下文的快照：当前用户、访问令牌与租户ID。 */
	public static ContextModelVo getContextVo() {
		ContextModelVo vo = new ContextModelVo();
		vo.setUser(getCurrentUser());
		vo.setAccessToken(getCurrentAccessToken());
		vo.setTenantId(TenantContext.getCurrentTenantId());
		return vo;
	}

	/** 在当前线程装入快照中的用户、访问令牌与租户（组织仍由用户得出）；为 null 时清除。 */
	public static void setContextVo(ContextModelVo vo) {
		if (vo == null) {
			cleanAll();
			TenantContext.clear();
			return;
		}
		setCurrentUser(vo.getUser());
		setCurrentAccessToken(vo.getAccessToken());
		TenantContext.setCurrentTenantId(vo.getTenantId());
	}

	/** 清除本类的全部线程变量（当前用户与访问令牌）。 */
	public static void cleanAll() {
		CURRENT_USER.remove();
		CURRENT_ACCESS_TOKEN.remove();
	}
}
