/*
 * Reflective JavaBean helpers. copyProperties introspects both objects and, for every destination
 * property that has a setter and a same-named source property with a getter, reads the value from
 * the source and writes it to the destination. The feature helpers read typed values stored on
 * descriptors and fall back to defaults.
 */
package com.util.bean;

import java.beans.BeanInfo;
import java.beans.FeatureDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

public class BeanUtils {

	public static void copyProperties(Object src, Object dst) {
		copyProperties(src, dst, Collections.<String> emptyList());
	}

	/**
	 * The exclusions list must not be null, since contains is called on it for every destination
	 * property.
	 */
	public static void copyProperties(Object src, Object dst, List<String> exclusions) {

		/* Get all the properties of both objects. */
		PropertyDescriptor[] srcprops;
		PropertyDescriptor[] dstprops;
		try {
			srcprops = Introspector.getBeanInfo(src.getClass())
				.getPropertyDescriptors();
			dstprops = Introspector.getBeanInfo(dst.getClass())
				.getPropertyDescriptors();
		}
		catch (IntrospectionException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		/* For each of the dstprops, if the prop also exists in the src,
		 * copy it over. */
		for (PropertyDescriptor dstprop : dstprops) {
			if (exclusions.contains(dstprop.getName()))
				continue;
			Method wmethod = dstprop.getWriteMethod();
			if (wmethod == null)
				continue;
			// Null when the source has no property of this name or that property has no getter;
			// such properties are skipped.
			Method rmethod = findReadMethod(dstprop.getName(), srcprops);
			if (rmethod == null)
				continue;
			// Exceptions thrown inside the getter or setter arrive wrapped in
			// InvocationTargetException and are rethrown unchecked.
			try {
				Object value = rmethod.invoke(src);
				wmethod.invoke(dst, value);
			}
			catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
			catch (InvocationTargetException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private static Method findReadMethod(String propName,
					PropertyDescriptor[] props) {
		for (PropertyDescriptor prop : props) {
			if (prop.getName().equals(propName)) {
				return prop.getReadMethod();
			}
		}
		return null;
	}

	public static <T> T getFeatureValue(
			FeatureDescriptor prop, String key, T deflt, Class<T> type) {
		if (prop == null)
			return deflt;
		Object o = prop.getValue(key);
		if (o == null)
			return deflt;
		// A stored value of the wrong type counts as missing; for example, an Integer under the
		// key requested as String yields deflt.
		if (!type.isAssignableFrom(o.getClass()))
			return deflt;
		return type.cast(o);
	}

	public static String getFeatureString(
			FeatureDescriptor prop, String key, String def) {
		String s = getFeatureValue(prop, key, null, String.class);
		return s != null ? s : def;
	}

	public static boolean getFeatureBoolean(
			FeatureDescriptor prop, String key, boolean def) {
		Boolean ro = getFeatureValue(prop, key, null, Boolean.class);
		return ro != null ? ro : def;
	}

	/**
	 * Linear, case-sensitive search by exact property name; null when nothing matches.
	 */
	public static PropertyDescriptor findPropertyDescriptor(String prop,
				BeanInfo info) {
		for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
			if (pd.getName().equals(prop))
				return pd;
		}
		return null;
	}
}
