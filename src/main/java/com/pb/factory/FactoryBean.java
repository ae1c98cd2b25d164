/*
 * Lets static code such as ItemHelper fetch Spring beans by name. The container hands its context
 * to setApplicationContext at startup, and getBean reads it from a static field, so getBean works
 * only after that call.
 */
package com.pb.factory;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/*
 * 从运行中的Spring容器取bean
 */
@Component
public class FactoryBean implements ApplicationContextAware {
	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}

	public static Object getBean(String name) {
		return context.getBean(name);
	}
}
