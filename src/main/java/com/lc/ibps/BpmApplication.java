/*
 * Starts the Spring Boot application, scanning components under com.lc.ibps, and once the context
 * reports ready it passes the Environment to three BpmTaskSyncUtil starters. The pending-task sync
 * starts first, then the latest-data refresh, then the executor update.
 */
package com.lc.ibps;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.Environment;

import com.lc.ibps.utils.BpmTaskSyncUtil;

/**
 * 流程服务启动类。服务启动完成后按设置开启后台任务：同步待办、刷新待办最新数据、更新执行人。
 */
@SpringBootApplication(scanBasePackages = "com.lc.ibps")
public class BpmApplication {
	public static void main(String[] args) {
		SpringApplication.run(BpmApplication.class, args);
	}

	/**
	 * ApplicationReadyEvent is published only after the context has been refreshed, so the
	 * background jobs start when every bean is already available.
	 */
	@EventListener(ApplicationReadyEvent.class)
	public void startBackgroundJobs(ApplicationReadyEvent event) {
		Environment env = event.getApplicationContext().getEnvironment();
		BpmTaskSyncUtil.autoSyncTaskPending(env);
		BpmTaskSyncUtil.autoLoadTaskLatest(env);
		BpmTaskSyncUtil.autoUpdateExecutors(env);
	}
}
