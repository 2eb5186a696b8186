/*
 * Lets code outside Spring injection fetch beans statically: Spring hands this component its
 * application context, which is kept in a static field for getBean.
 */
package cn.melneria.search.common.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class SpringBeans implements ApplicationContextAware{

	protected static ApplicationContext context;
	
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		context = applicationContext;
	}
	
	public static final <T> T getBean(Class<T> type){
		check();
		return context.getBean(type);
	}
	
	public static final <T> T getBean(String name){
		check();
		// Unchecked cast: a wrong T surfaces as a ClassCastException where the caller assigns the
		// result.
		return (T)context.getBean(name);
	}
	
	private static void check(){
		if(context == null){
			throw new RuntimeException("SpringBeans maybe not registered in spring container!");
		}
	}
}
