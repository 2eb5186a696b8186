package cn.melneria.search.common;

public interface Configuration {
	String getConfig(String key, String defaultValue);
	String getConfig(String key);
	@Deprecated
	String getConfigNotEmpty(String key) throws IllegalArgumentException;
	String require(String key) throws IllegalArgumentException;
	
	/**
	 * 获取整型类型的key
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	Integer getIntConfig(String key, Integer defaultValue);
	
	/**
	 * 获取整型类型的key
	 * @param key
	 * @return
	 */
	Integer getIntConfig(String key);
	
	/**
	 * 获取布尔类型的key
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	Boolean getBooleanConfig(String key, Boolean defaultValue);
	
	/**
	 * 获取布尔类型的key
	 * @param key
	 * @return
	 */
	Boolean getBooleanConfig(String key);
	
	public interface ConfigConstant {
		
		public static final String SOLR_SERVER_URL = "solrServerUrl";
		
		public static final String SEARCH_CONNECT_TIMEOUT = "searchConnectTimeout";
		public static final String SEARCH_SOCKET_TIMEOUT = "searchSoTimeout";
	}
}
