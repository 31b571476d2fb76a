/*
 * Starts up to three background jobs: syncing pending tasks, loading the latest task data, and
 * updating task executors. Each job runs on its own single-thread scheduled executor, repeating at
 * a period in minutes read from the Spring Environment. Each job is guarded by an on/off property
 * read once at start-up, so a disabled job never gets an executor. Every run follows the same
 * pattern: take a named unique-validator lock, skip the run if validation reports an error, do the
 * work, log any exception as a warning, and release the lock in finally. When multi-tenancy is on,
 * the pending-task job repeats its sync once per tenant, switching tenant and data source around
 * each call.
 */
package com.lc.ibps.utils;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.tenant.utils.TenantQueryUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationErrors;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.saas.token.ITenantTokenService;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.domain.BpmTaskPendding;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.cloud.utils.ScheduledUtil;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

public class BpmTaskSyncUtil {

	private static final Logger LOGGER = LoggerFactory .getLogger(BpmTaskSyncUtil.class);

	/**
	 * 自动同步待办
	 * @param env
	 */
	public static void autoSyncTaskPending(Environment env) {
		// Defaults to false, so pending-task sync is opt-in, while the other two jobs default to
		// true. With this property unset, nothing is scheduled here.
		boolean isOpen = EnvUtil.getProperty(env, "auto.sync.task.pending.open",Boolean.class,false);
		if(isOpen) {
			/*
			 * 同步定时周期，单位：分钟
			 */
			long period = EnvUtil.getProperty(env, "auto.sync.task.pending.interval", Long.class,5L);

			Function<Void,Void> execution = new Function<Void,Void>() {
				@Override
				public Void apply(Void t) {
					IHandlerValidator<UniqueHandlerValidation> uniqueHandlerValidator=null;
					try {
						// 加锁，避免重复执行此方法
						String key = "business.auto.sync.task.pending";
						// Each job uses a distinct key and label, so the lock taken by one job
						// does not block the other two.
						uniqueHandlerValidator = HandlerValidationUtil.createUniqueHandlerValidator2(key, "sync",null,null);
						HandlerValidationErrors errors = uniqueHandlerValidator.validate(key);
						// An error here ends this run with no work done, and the next scheduled
						// tick tries again. A null result counts as no error.
						if(null!=errors && errors.hasError()) {
							return null;
						}
						// 默认门户
						BpmTaskPendding bpmTaskPendding = AppUtil.getBean(BpmTaskPendding.class);
						// The default portal data is synced first, before any tenant, on the data
						// source the thread already uses.
						bpmTaskPendding.syncTaskPendding();
						LogUtil.debug(LOGGER,"Sync task pendding successful by portal");


						// 启动多租户
						if(TenantUtil.isTenantEnabled()) {
							// 为租户设置认证码
							ITenantTokenService tenantTokenService = AppUtil.getBean(ITenantTokenService.class);
							// The token is set on the current context before the tenant list is
							// fetched and before any per-tenant sync runs.
							ContextUtil.setCurrentAccessToken(tenantTokenService.getAccessToken());

							// 租户空间
							List<Map> allPassed = TenantQueryUtil.findAllPassed(AppUtil.getApplicationName());
							// An empty or null tenant list skips the loop, and the portal sync
							// above has still run.
							if(BeanUtils.isNotEmpty(allPassed)) {
								for (Map passed : allPassed) {
									// importForTenant catches its own exceptions, so one failing
									// tenant does not stop the loop from reaching the tenants
									// after it.
									importForTenant(passed);
								}
							}
						}
						LogUtil.debug(LOGGER,"Sync task pendding successful");
					} catch (Exception e) {
						// Only the message is logged and the exception is swallowed, so apply
						// still returns normally.
						LogUtil.warn(LOGGER,"Sync task pendding of {}", e.getMessage());
					}finally {
						// Runs on every path, including the early return when the lock is taken.
						// If creating the validator itself threw, it is passed null.
						HandlerValidationUtil.processAfterInvoke(uniqueHandlerValidator);
					}

					return null;
				}

				private void importForTenant(Map passed) {
					// A missing map entry is replaced before toString is called, so a tenant
					// without an id or code does not throw at this point.
					String id = Optional.ofNullable(passed.get("id")).orElse("").toString();
					String code = Optional.ofNullable(passed.get("code")).orElse("").toString();
					try {
						String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(id,TenantUtil.getProviderId());

						// 后台任务通过此方式强制指定租户
						TenantContext.forceTenantObject(TenantQueryUtil.get(id));

						// With a blank alias the data source is left unchanged, and this tenant's
						// sync runs on whatever source the thread already uses.
						if(StringUtil.isNotBlank(dsAlias)){
							DbContextHolder.setDataSource(dsAlias,DbUtil.getCurDBtype());
						}

						BpmTaskPendding bpmTaskPendding = AppUtil.getBean(BpmTaskPendding.class);
						bpmTaskPendding.syncTaskPendding();

						LogUtil.debug(LOGGER,"Sync task pendding successful by tenant {}",code);
					} catch (Exception e) {
						LogUtil.warn(LOGGER,"Sync task pendding by tenant {} of {}",code,e.getMessage());
					}finally {
						// Runs even when the sync fails. The forced tenant is cleared first, so the
						// data source goes back to the thread's own one and one tenant's settings do
						// not carry into the next tenant in the loop.
						TenantContext.clearForceTenantObject();
						DbContextHolder.setDataSource(TenantContext.getTenantDsAlias(),DbUtil.getCurDBtype());
					}
				}
			};

			// 同步数据
			// 启动执行任务
			ScheduledUtil.createAndRunningScheduledThreadPoolExecutor(1, "auto-sync-task-pending",
					1L, period, TimeUnit.MINUTES, execution);
		}
	}




	/**
	 * 自动更新待办最新的数据
	 * @param env
	 */
	public static void autoLoadTaskLatest(Environment env) {
		// Defaults to true, so this job runs unless switched off, with a default period of 3
		// minutes.
		boolean isOpen = EnvUtil.getProperty(env, "auto.load.task.latest.enabled",Boolean.class,true);
		if(isOpen) {
			/*
			 * 刷入定时周期，单位：分钟
			 */
			long period = EnvUtil.getProperty(env, "auto.load.task.latest.interval", Long.class,3L);

			Function<Void,Void> execution = new Function<Void,Void>() {
				@Override
				public Void apply(Void t) {
					IHandlerValidator<UniqueHandlerValidation> uniqueHandlerValidator=null;
					try {
						// 加锁，避免重复执行此方法
						String key = "business.auto.load.task.latest";
						uniqueHandlerValidator = HandlerValidationUtil.createUniqueHandlerValidator2(key, "load",null,null);
						HandlerValidationErrors errors = uniqueHandlerValidator.validate(key);
						if(null!=errors && errors.hasError()) {
							return null;
						}

						BpmTaskRepository bpmTaskRepository = AppUtil.getBean(BpmTaskRepository.class);
						// Runs only in the portal's context; unlike the pending-task sync, there
						// is no per-tenant loop.
						bpmTaskRepository.loadTaskLatest();
						LogUtil.debug(LOGGER,"load task latest successful by portal");
					} catch (Exception e) {
						LogUtil.warn(LOGGER,"load task latest of {}", e.getMessage());
					}finally {
						HandlerValidationUtil.processAfterInvoke(uniqueHandlerValidator);
					}

					return null;
				}
			};

			// 启动执行任务
			ScheduledUtil.createAndRunningScheduledThreadPoolExecutor(1, "auto-load-task-latest",
					1L, period, TimeUnit.MINUTES, execution);
		}
	}

	/**
	 * 根据待办任务中的执行人字段，来更新待办信息中的执行人信息
	 * <pre>
	 *  说明：
	 * 	1.根据开关项配置判断是否启动任务
	 * 	2.如果加锁失败，下一次再执行
	 * </pre>
	 * @param env
	 */
	public static void autoUpdateExecutors(Environment env) {
		// Also defaults to true. The Javadoc's rule that a failed lock waits for the next run is
		// kept by the early return below.
		boolean isOpen = EnvUtil.getProperty(env, "auto.update.executor.task.enabled",Boolean.class,true);
		if(isOpen) {
			/*
			 * 更新定时周期，单位：分钟
			 */
			long period = EnvUtil.getProperty(env, "auto.update.executor.task.interval", Long.class,3L);

			// 自动更新执行人
			Function<Void,Void> execution = new Function<Void,Void>() {
				@Override
				public Void apply(Void t) {
					IHandlerValidator<UniqueHandlerValidation> uniqueHandlerValidator=null;
					try {
						// 加锁，避免重复执行此方法
						String key = "business.auto.update.executor.task";
						uniqueHandlerValidator = HandlerValidationUtil.createUniqueHandlerValidator2(key, "update-executor",null,null);
						HandlerValidationErrors errors = uniqueHandlerValidator.validate(key);
						if(null!=errors && errors.hasError()) {
							return null;
						}

						// 设置认证码
						ITenantTokenService tenantTokenService = AppUtil.getBean(ITenantTokenService.class);
						// A token is fetched and set on every run, before the executor update,
						// rather than once when the job is scheduled.
						String accessToken = tenantTokenService.getAccessToken();
						ContextUtil.setCurrentAccessToken(accessToken);

						BpmTaskUpdateExecutorsUtil.automaticallyUpdateExecutors(null);

						LogUtil.debug(LOGGER,"auto update executor successful by portal");
					} catch (Exception e) {
						LogUtil.warn(LOGGER,"auto update executor of {}", e.getMessage());
					}finally {
						HandlerValidationUtil.processAfterInvoke(uniqueHandlerValidator);
					}

					return null;
				}
			};

			// 启动执行任务
			ScheduledUtil.createAndRunningScheduledThreadPoolExecutor(1,"auto-update-executor-task", 1L, period, TimeUnit.MINUTES, execution);
		}
	}

}
