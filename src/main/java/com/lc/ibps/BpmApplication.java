package com.lc.ibps;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 流程服务启动类。
 */
@SpringBootApplication(scanBasePackages = "com.lc.ibps")
public class BpmApplication {
	public static void main(String[] args) {
		SpringApplication.run(BpmApplication.class, args);
	}
}
