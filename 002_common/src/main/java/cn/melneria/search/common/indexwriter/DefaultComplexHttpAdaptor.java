/*
 * Picks the one HttpAdaptor that HTTP index writers share by default, built lazily with
 * double-checked locking in getInstance. A Route given to setRoute wins; otherwise one is looked
 * up in JNDI. The constructor wraps the Route in an RAdaptor, or uses an HttpClientAdaptor when
 * there is none. setRoute therefore only has an effect before the first getInstance call, because
 * later calls return the instance already built.
 */
package cn.melneria.search.common.indexwriter;

import cn.melneria.r.route.Route;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultComplexHttpAdaptor implements HttpAdaptor{

	private static final Logger logger = LoggerFactory.getLogger(DefaultComplexHttpAdaptor.class);	
	
	/**
	 * Volatile so that the unlocked first null check sees a fully built instance.
	 */
	private static volatile DefaultComplexHttpAdaptor instance = null;
	private static Route route = null;
	
	private HttpAdaptor actualAdaptor;
	
	/**
	 * 设置 默认的r route实例,系统默认优先使用本类中设置的Route实例，如果没有就从jndi中获取
	 * @param route
	 */
	public static void setRoute(Route route){
		DefaultComplexHttpAdaptor.route = route;
	}
	
	public static final DefaultComplexHttpAdaptor getInstance(){
		if(instance == null){
			synchronized (DefaultComplexHttpAdaptor.class) {
				if(instance == null){
					if(route == null){
						Context context = null;
						try {
							if(route == null){
								context = new InitialContext();
								Object obj = context.lookup("java:comp/env/jca/pc_route");
								if(obj != null && obj instanceof Route){
									route = (Route) obj;
								}		
							}
						} catch (Throwable e) {
							// A failed lookup is only logged; route stays null and the constructor
							// falls back to HttpClientAdaptor.
							logger.error(e.getMessage(),e);
						} finally {
							if(context != null){
								try {
									context.close();
								} catch (NamingException e) {
									logger.error("close context error",e);
								}
							}
						}
					}
					instance = new DefaultComplexHttpAdaptor(route);
				}
			}
		}
		return instance;
	}
	
	private DefaultComplexHttpAdaptor(Route route){
		if(route != null){
			this.actualAdaptor = new RAdaptor(route);
		}else{
			this.actualAdaptor = new HttpClientAdaptor();
		}
	}
	
	
	@Override
	public void postData(String server, String index, String key,String jsonData) {
		this.actualAdaptor.postData(server, index, key, jsonData);
	}
	
	@Override
	public void close() {
		// NO thing
	}

}
