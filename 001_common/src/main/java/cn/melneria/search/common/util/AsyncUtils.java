/*
 * Blocks on a Future and returns its value, or null when the Future is null or get throws, logging
 * the exception instead of passing it on.
 */
package cn.melneria.search.common.util;

import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncUtils {

	private static Logger logger = LoggerFactory.getLogger(AsyncUtils.class);
	
	public static final <T> T getResultIgnoreEx(Future<T> f){
		if (f == null) return null;
		try {
			return f.get();
		} catch (Exception e) {
			logger.error("Get futrue result error", e);
			return null;
		}
	}
}
