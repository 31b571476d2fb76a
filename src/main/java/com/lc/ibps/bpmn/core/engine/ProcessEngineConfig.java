/*
 * Builds the Activiti process engine bean on the application's DataSource. The engine joins Spring
 * transactions, creates or updates its own tables, runs no job executor, keeps full history, takes
 * ids from UniqueIdUtil and exposes only bpmSign to expressions.
 */
package com.lc.ibps.bpmn.core.engine;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.impl.cfg.StandaloneProcessEngineConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.datasource.TransactionAwareDataSourceProxy;

import com.lc.ibps.base.framework.id.UniqueIdUtil;

/**
 * Activiti 流程引擎：建在服务自己的数据源上（表由 Activiti 自建），事务随 Spring 事务提交；
 * 主键用服务的主键生成；流程表达式中可用 bpmSign（会签人员）。
 */
@Configuration
public class ProcessEngineConfig {
	@Bean(destroyMethod = "close")
	public ProcessEngine processEngine(DataSource dataSource, @Lazy BpmSignCollection bpmSign) {
		StandaloneProcessEngineConfiguration configuration = new StandaloneProcessEngineConfiguration();
		// The proxy hands the engine the connection bound to the current Spring transaction.
		// Together with externally managed transactions, the engine's writes commit or roll back
		// with the surrounding transaction.
		configuration.setDataSource(new TransactionAwareDataSourceProxy(dataSource));
		configuration.setTransactionsExternallyManaged(true);
		// The value "true" makes Activiti create missing tables and update the schema at startup.
		configuration.setDatabaseSchemaUpdate("true");
		// With the job executor off, this engine does not run timer or async jobs.
		configuration.setJobExecutorActivate(false);
		configuration.setHistory("full");
		// Ids come from UniqueIdUtil instead of the engine's database id blocks.
		configuration.setIdGenerator(UniqueIdUtil::getId);
		Map<Object, Object> beans = new HashMap<Object, Object>();
		beans.put("bpmSign", bpmSign);
		// Expressions can resolve only beans in this map, by the name "bpmSign".
		configuration.setBeans(beans);
		return configuration.buildProcessEngine();
	}
}
