/*
 * Loads securityscan.properties from the classpath root once, when the class loads, and returns
 * its values by key.
 */
package com.newland.global_common.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.log4j.Logger;

public class PropertiesUtils {
	protected static Logger log = Logger.getLogger(PropertiesUtils.class);

	private static Properties props = new Properties();

	// 从类路径根目录读取 securityscan.properties，只读一次
	static {
		try {
			InputStream in = PropertiesUtils.class.getClassLoader().getResourceAsStream("securityscan.properties");
			// If the file is absent, nothing is logged and props stays empty. If loading fails,
			// the error is only logged. In both cases getProperty returns null for keys that were
			// not loaded.
			if (in != null) {
				props.load(new InputStreamReader(in, "UTF-8"));
				in.close();
			}
		} catch (Exception ex) {
			log.error("读取 securityscan.properties 失败", ex);
		}
	}

	public static String getProperty(String key) {
		return props.getProperty(key);
	}
}
