/*
 * A plain HashMap from String to String[] that adds only the two matching constructors and a fixed
 * serial version.
 */
package cn.melneria.search.common.util;

import java.util.HashMap;

/**
 * 索引请求附带的属性（请求中的property.*参数），参数名对应其全部取值
 */
public class PropertiesMap extends HashMap<String, String[]> {

	private static final long serialVersionUID = 2417964593216452207L;

	public PropertiesMap() {
		super();
	}

	public PropertiesMap(int initialCapacity) {
		super(initialCapacity);
	}
}
