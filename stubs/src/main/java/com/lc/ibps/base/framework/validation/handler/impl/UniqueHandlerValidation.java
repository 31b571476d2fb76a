package com.lc.ibps.base.framework.validation.handler.impl;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.lc.ibps.base.framework.validation.handler.HandlerValidationErrors;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;

/**
 * 替身（stubs）：替代平台框架的“唯一处理”校验：validate(id) 尝试占用锁 key:action:id，
 * 已被其它校验器占用（且未过期）时返回“……正在处理中”的错误；占用成功的锁记在本校验器上，release() 时全部释放。
 * 锁表为进程内静态 ConcurrentHashMap，不跨进程；同一校验器重复校验同一ID视为已占用。
 */
public class UniqueHandlerValidation implements IHandlerValidator<UniqueHandlerValidation> {
	private static final Logger LOGGER = LoggerFactory.getLogger(UniqueHandlerValidation.class);
	/** 已占用的锁：锁键到占用记录。 */
	private static final Map<String, Holding> HELD = new ConcurrentHashMap<String, Holding>();

	private final String key;
	private final String action;
	private final Long expireMillis;
	private final Function<String, String> labelFunction;
	/** 本校验器占用的锁键及其占用记录。 */
	private final Map<String, Holding> acquired = new ConcurrentHashMap<String, Holding>();

	public UniqueHandlerValidation(String key, String action, Long expireMillis, Function<String, String> labelFunction) {
		this.key = key;
		this.action = action;
		this.expireMillis = expireMillis;
		this.labelFunction = labelFunction;
	}

	@Override
	public HandlerValidationErrors validate(String id) {
		HandlerValidationErrors errors = new HandlerValidationErrors();
		String lockKey = key + ":" + action + ":" + id;
		Holding mine = new Holding(this, Thread.currentThread().getName(), System.currentTimeMillis());
		Holding holding = HELD.compute(lockKey, (k, current) -> {
			if (current == null || current.owner == this || isExpired(current)) {
				return current != null && current.owner == this ? current : mine;
			}
			return current;
		});
		if (holding.owner == this) {
			acquired.put(lockKey, holding);
		} else {
			String label = labelFunction == null ? id : labelFunction.apply(id);
			errors.addError("【" + (label == null ? id : label) + "】正在处理中，请稍后再试");
			LOGGER.debug("锁 {} 已被线程 {} 于 {} 占用", lockKey, holding.thread, holding.time);
		}
		return errors;
	}

	private boolean isExpired(Holding holding) {
		return expireMillis != null && System.currentTimeMillis() - holding.time > expireMillis;
	}

	@Override
	public void release() {
		for (Map.Entry<String, Holding> entry : new ArrayList<Map.Entry<String, Holding>>(acquired.entrySet())) {
			// 只释放仍归本校验器的锁（过期后可能已被他人接管）
			HELD.remove(entry.getKey(), entry.getValue());
			acquired.remove(entry.getKey());
		}
	}

	/** 占用记录：占用者、占用线程名与占用时间。 */
	private static final class Holding {
		private final UniqueHandlerValidation owner;
		private final String thread;
		private final long time;

		private Holding(UniqueHandlerValidation owner, String thread, long time) {
			this.owner = owner;
			this.thread = thread;
			this.time = time;
		}
	}
}
