package cn.melneria.search.common.util;

import cn.melneria.search.common.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Configuration from a properties file (UTF-8), looked up on the class path first, then on disk.
 * Values are trimmed; an empty value counts as absent. A system property of the same name wins
 * over the file.
 */
public class Config implements Configuration {

	/**
	 * The file of getDefaultConfig, on the class path.
	 */
	public static final String DEFAULT_CONFIG_FILE = "config.properties";

	private static volatile Config defaultConfig;

	private final Properties props = new Properties();

	public Config(String file) {
		InputStream in = Config.class.getClassLoader().getResourceAsStream(file);
		try {
			if (in == null) {
				if (!new File(file).isFile())
					throw new IllegalArgumentException("config file not found: " + file);
				in = new FileInputStream(file);
			}
			props.load(new InputStreamReader(in, "UTF-8"));
		} catch (IOException e) {
			throw new IllegalArgumentException("can't read config file: " + file, e);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	public static Config getDefaultConfig() {
		if (defaultConfig == null) {
			synchronized (Config.class) {
				if (defaultConfig == null)
					defaultConfig = new Config(DEFAULT_CONFIG_FILE);
			}
		}
		return defaultConfig;
	}

	@Override
	public String getConfig(String key, String defaultValue) {
		String v = StringUtils.trimToNull(System.getProperty(key, props.getProperty(key)));
		return v == null ? defaultValue : v;
	}

	@Override
	public String getConfig(String key) {
		return getConfig(key, null);
	}

	@Override
	@Deprecated
	public String getConfigNotEmpty(String key) throws IllegalArgumentException {
		return require(key);
	}

	@Override
	public String require(String key) throws IllegalArgumentException {
		String v = getConfig(key);
		if (v == null)
			throw new IllegalArgumentException("config [" + key + "] is empty");
		return v;
	}

	@Override
	public Integer getIntConfig(String key, Integer defaultValue) {
		String v = getConfig(key);
		return v == null ? defaultValue : Integer.valueOf(v);
	}

	@Override
	public Integer getIntConfig(String key) {
		return getIntConfig(key, null);
	}

	@Override
	public Boolean getBooleanConfig(String key, Boolean defaultValue) {
		String v = getConfig(key);
		return v == null ? defaultValue : Boolean.valueOf(v);
	}

	/**
	 * false, not null, for an absent key.
	 */
	@Override
	public Boolean getBooleanConfig(String key) {
		return getBooleanConfig(key, false);
	}
}
