/*
 * Presents either a plain Map or a JavaBean through the Map interface. The constructor chooses the
 * mode. With a Map, every operation is handed to that Map. With a bean, the getter and setter
 * pairs from JavaBeanUtil, keyed by property name, back get, put, containsKey, keySet and
 * entrySet, so reads and writes go straight to the object. put passes each value through convert
 * to the setter's parameter type. toJavaBean copies entries into a new instance by wrapping it in
 * a second JavaBeanMap.
 */
package com.brasavo.framework;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * JavaBean 的 Map 视图：键为属性名，get 调读方法，put 调写方法（写穿到对象）。
 * 用 Map 构造时，它就是那个 Map，可用 {@link #toJavaBean(Class)} 转成对象。
 */
public class JavaBeanMap extends AbstractMap<String, Object> {

	/**
	 * Either map is set, or bean and methods are set, never both.
	 */
	private final Object bean;
	private final Map<String, Object> map;
	private final Map<String, JavaBeanUtil.GetSetMethod> methods;

	@SuppressWarnings("unchecked")
	public JavaBeanMap(Object obj) {
		if (obj instanceof Map) {
			this.bean = null;
			// The Map is held as given, not copied, so writes through this view change it.
			this.map = (Map<String, Object>) obj;
			this.methods = null;
		} else {
			this.bean = obj;
			this.map = null;
			this.methods = JavaBeanUtil.getGetSetMethods(obj.getClass());
		}
	}

	@Override
	public Object get(Object key) {
		if (map != null) {
			return map.get(key);
		}
		// An unknown key and a property with only a setter both read as null.
		JavaBeanUtil.GetSetMethod m = methods.get(key);
		if (m == null || m.getGetMethod() == null) {
			return null;
		}
		try {
			return m.getGetMethod().invoke(bean);
		} catch (Exception e) {
			// Reflection failures, including an exception thrown by the getter, leave as
			// RuntimeException.
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	@Override
	public boolean containsKey(Object key) {
		// In bean mode a property counts as present if it has a getter or a setter, so a key can
		// be present and still read as null.
		return map != null ? map.containsKey(key) : methods.containsKey(key);
	}

	/**
	 * 写属性；没有写方法的属性不写，返回null。
	 */
	@Override
	public Object put(String key, Object value) {
		if (map != null) {
			return map.put(key, value);
		}
		JavaBeanUtil.GetSetMethod m = methods.get(key);
		// A key without a setter is skipped silently rather than failing.
		if (m == null || m.getSetMethod() == null) {
			return null;
		}
		// The old value is read before the write so it can be returned as Map.put does.
		Object old = get(key);
		try {
			// The setter's single parameter type decides what convert turns the value into.
			m.getSetMethod().invoke(bean, convert(value, m.getSetMethod().getParameterTypes()[0]));
		} catch (Exception e) {
			// The key is prefixed to the message so a failed conversion names the property.
			throw new RuntimeException(key + ": " + e.getMessage(), e);
		}
		return old;
	}

	@Override
	public Set<Map.Entry<String, Object>> entrySet() {
		if (map != null) {
			return map.entrySet();
		}
		return new AbstractSet<Map.Entry<String, Object>>() {
			@Override
			public Iterator<Map.Entry<String, Object>> iterator() {
				final Iterator<String> names = methods.keySet().iterator();
				return new Iterator<Map.Entry<String, Object>>() {
					public boolean hasNext() {
						return names.hasNext();
					}

					public Map.Entry<String, Object> next() {
						String name = names.next();
						// Each entry calls the getter when next is called, so iteration sees the
						// bean's current values.
						return new SimpleEntry<String, Object>(name, get(name));
					}
				};
			}

			@Override
			public int size() {
				// The size counts every property the class has, write-only ones included.
				return methods.size();
			}
		};
	}

	@Override
	public Set<String> keySet() {
		return map != null ? map.keySet() : methods.keySet();
	}

	/**
	 * @return 当前属性值的拷贝
	 */
	public Map<String, Object> toMap() {
		// A shallow snapshot: the map is new, but the values are the same objects.
		return new LinkedHashMap<String, Object>(this);
	}

	/**
	 * 新建给定类的对象，并把本Map中同名的属性写进去。
	 */
	public <T> T toJavaBean(Class<T> beanClass) {
		try {
			// The class needs an accessible no-argument constructor.
			T obj = beanClass.getDeclaredConstructor().newInstance();
			JavaBeanMap target = new JavaBeanMap(obj);
			for (Map.Entry<String, Object> e : entrySet()) {
				// Entries the target class has no property for are dropped.
				if (target.containsKey(e.getKey())) {
					target.put(e.getKey(), e.getValue());
				}
			}
			return obj;
		} catch (RuntimeException e) {
			// Exceptions that are already unchecked, such as those from put, are rethrown as they
			// are so they are not wrapped twice.
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Maps each primitive type to its wrapper so isInstance and the numeric branches below can
	 * test against the wrapper.
	 */
	private static final Map<Class<?>, Class<?>> PRIMITIVES = new HashMap<Class<?>, Class<?>>();
	static {
		PRIMITIVES.put(int.class, Integer.class);
		PRIMITIVES.put(long.class, Long.class);
		PRIMITIVES.put(short.class, Short.class);
		PRIMITIVES.put(byte.class, Byte.class);
		PRIMITIVES.put(double.class, Double.class);
		PRIMITIVES.put(float.class, Float.class);
		PRIMITIVES.put(boolean.class, Boolean.class);
		PRIMITIVES.put(char.class, Character.class);
	}

	/**
	 * 数值、文本和日期在写入时转成属性的类型（例如JSON解析出的Double写进Integer属性）。
	 */
	private static Object convert(Object value, Class<?> type) {
		if (type.isPrimitive()) {
			if (value == null) {
				// A one-element primitive array starts with the type's default, so null becomes 0
				// for int and false for boolean.
				return java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(type, 1), 0);
			}
			type = PRIMITIVES.get(type);
		}
		if (value == null || type.isInstance(value)) {
			return value;
		}
		String s = value.toString();
		// Numbers are narrowed by the Number methods, so a Double 3.7 written into an Integer
		// property becomes 3.
		if (value instanceof Number) {
			Number n = (Number) value;
			if (type == Integer.class) return n.intValue();
			if (type == Long.class) return n.longValue();
			if (type == Short.class) return n.shortValue();
			if (type == Byte.class) return n.byteValue();
			if (type == Double.class) return n.doubleValue();
			if (type == Float.class) return n.floatValue();
			if (type == java.math.BigDecimal.class) return new java.math.BigDecimal(s);
			// A number going into a Date type is taken as milliseconds, and the recursive call
			// then picks the java.sql type.
			if (java.util.Date.class.isAssignableFrom(type)) {
				value = new java.util.Date(n.longValue());
				return convert(value, type);
			}
		}
		if (value instanceof java.util.Date) {
			long t = ((java.util.Date) value).getTime();
			if (type == java.sql.Timestamp.class) return new java.sql.Timestamp(t);
			if (type == java.sql.Date.class) return new java.sql.Date(t);
			if (type == java.sql.Time.class) return new java.sql.Time(t);
		}
		if (type == String.class) return s;
		// Empty text becomes null for every target type except String and Character.
		if (s.length() == 0 && type != Character.class) return null;
		// Integer and Long parse through BigDecimal, so "12.9" gives 12 and "1e3" gives 1000,
		// while Short.valueOf rejects "12.9" with NumberFormatException.
		if (type == Integer.class) return Integer.valueOf(new java.math.BigDecimal(s).intValue());
		if (type == Long.class) return Long.valueOf(new java.math.BigDecimal(s).longValue());
		if (type == Short.class) return Short.valueOf(s);
		if (type == Byte.class) return Byte.valueOf(s);
		if (type == Double.class) return Double.valueOf(s);
		if (type == Float.class) return Float.valueOf(s);
		if (type == Boolean.class) return Boolean.valueOf(s);
		if (type == java.math.BigDecimal.class) return new java.math.BigDecimal(s);
		// Timestamp.valueOf accepts only the form yyyy-mm-dd hh:mm:ss with optional fractions and
		// throws IllegalArgumentException on anything else.
		if (type == java.sql.Timestamp.class) return java.sql.Timestamp.valueOf(s);
		if (type == java.sql.Date.class) return java.sql.Date.valueOf(s);
		if (type == java.sql.Time.class) return java.sql.Time.valueOf(s);
		// Any other value is passed through unchanged, and a type mismatch then fails inside the
		// setter call in put.
		return value;
	}
}
