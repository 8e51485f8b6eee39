/*
 * Reads prefixed JVM system properties as strings, booleans or ints, returning the caller's
 * default when a property is unset.
 */
package com.zendeno.core.util.sets;

public class SystemProperties {
	
	public static String getProperty(String key, String def) {
		return System.getProperty(qualifiedKey(key), def);
	}
	
	public static boolean getBooleanProperty(String key, boolean def) {
		String property = getProperty(key, null);
		if (property != null)
			return Boolean.parseBoolean(property);
		return def;
	}

	public static int getIntProperty(String key, int def) {
		String property = getProperty(key, null);
		if (property != null) {
			try {
				// A value that is not a decimal int, such as "abc" or one beyond int range, yields
				// the default.
				return Integer.parseInt(property);
			} catch (NumberFormatException nfe) {
				return def;
			}
		}
		return def;
	}
	
	private static String qualifiedKey(String key) {
		// Every key is looked up with the "zendeno." prefix.
		return "zendeno." + key;
	}

}
