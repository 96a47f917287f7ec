/*
 * Copies matching properties between two objects through a pair of JavaBeanMap views.
 */
package com.brasavo.framework;

import java.util.Map;

/**
 * JavaBean 之间的属性复制。
 */
public class JavaBeanTool {

	/**
	 * 把src中可读的属性写到dest中同名可写的属性。
	 */
	public static void copyTo(Object src, Object dest) {
		JavaBeanMap from = new JavaBeanMap(src);
		JavaBeanMap to = new JavaBeanMap(dest);
		for (Map.Entry<String, Object> e : from.entrySet()) {
			if (to.containsKey(e.getKey())) {
				// Each value passes through JavaBeanMap's type conversion.
				to.put(e.getKey(), e.getValue());
			}
		}
	}
}
