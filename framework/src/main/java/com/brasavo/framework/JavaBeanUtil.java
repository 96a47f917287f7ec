/*
 * Introspects bean classes into cached tables of property name to getter and setter, which
 * JavaBeanMap builds on, and renders Maps or beans as maps of text values with fixed date formats.
 */
package com.brasavo.framework;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * JavaBean 属性的读写方法。
 */
public class JavaBeanUtil {

	/**
	 * getGetSetMethods checks this cache and then puts without a lock, so two threads may both
	 * introspect one class; the later put replaces an equal table.
	 */
	private static final Map<Class<?>, Map<String, GetSetMethod>> cache = new ConcurrentHashMap<Class<?>, Map<String, GetSetMethod>>();

	/**
	 * 一个属性的读方法和写方法，没有时为null。
	 */
	public static class GetSetMethod {
		private final Method getMethod;
		private final Method setMethod;

		public GetSetMethod(Method getMethod, Method setMethod) {
			this.getMethod = getMethod;
			this.setMethod = setMethod;
		}

		public Method getGetMethod() {
			return getMethod;
		}

		public Method getSetMethod() {
			return setMethod;
		}
	}

	/**
	 * @return 属性名到读写方法的只读映射（不含 class），按类缓存
	 */
	public static Map<String, GetSetMethod> getGetSetMethods(Class<?> beanClass) {
		Map<String, GetSetMethod> map = cache.get(beanClass);
		if (map != null) {
			return map;
		}
		map = new LinkedHashMap<String, GetSetMethod>();
		try {
			// Stopping introspection at Object leaves out the class property that
			// Object.getClass() would otherwise add.
			BeanInfo info = Introspector.getBeanInfo(beanClass, Object.class);
			for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
				if (pd.getReadMethod() == null && pd.getWriteMethod() == null) {
					continue;
				}
				map.put(pd.getName(), new GetSetMethod(pd.getReadMethod(), pd.getWriteMethod()));
			}
		} catch (IntrospectionException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		// Made unmodifiable because the same cached map is handed to every caller.
		map = Collections.unmodifiableMap(map);
		cache.put(beanClass, map);
		return map;
	}

	/**
	 * 把Map或JavaBean转成值为文本的Map：java.sql.Date为yyyy-MM-dd，Time为HH:mm:ss，
	 * 其它Date为yyyy-MM-dd HH:mm:ss，其它值用toString，null保持null。
	 */
	public static Map<String, Object> toStringMap(Object obj) {
		if (obj == null) {
			return null;
		}
		// A bean is read through JavaBeanMap, so every getter is called once.
		Map<?, ?> src = obj instanceof Map ? (Map<?, ?>) obj : new JavaBeanMap(obj);
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		for (Map.Entry<?, ?> e : src.entrySet()) {
			// Entries whose key is not a String are dropped from the result.
			if (!(e.getKey() instanceof String)) {
				continue;
			}
			Object v = e.getValue();
			String s;
			if (v == null) {
				s = null;
			} else if (v instanceof java.sql.Date) {
				s = new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
			} else if (v instanceof Time) {
				s = new SimpleDateFormat("HH:mm:ss").format((Date) v);
			} else if (v instanceof Date) {
				s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
			} else {
				s = v.toString();
			}
			result.put((String) e.getKey(), s);
		}
		return result;
	}
}
