/*
 * Defines a lazily created Redisson client for a single Redis server whose host and port come from
 * configuration.
 */
package com.lc.ibps.bpmn.core.engine;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

/**
 * Redis 客户端（Redisson）：地址取自设置 spring.redis.host、spring.redis.port。
 * 延迟创建：第一次用到（执行人更新后发消息前取锁）时才连接，故没有 Redis 时服务照常启动。
 */
@Configuration
public class RedisConfig {
	@Lazy
	@Bean(destroyMethod = "shutdown")
	public RedissonClient redissonClient(@Value("${spring.redis.host}") String host, @Value("${spring.redis.port}") int port) {
		Config config = new Config();
		config.useSingleServer().setAddress("redis://" + host + ":" + port);
		return Redisson.create(config);
	}
}
