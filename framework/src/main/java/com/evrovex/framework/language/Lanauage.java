/*
 * Read and write access to the texts of one language, implemented over a concurrent map by
 * DefaultLanauage.
 */
package com.evrovex.framework.language;

import java.util.Locale;

/**
 * 一种语言的文本：键到显示文本。
 */
public interface Lanauage {

	boolean containsKey(String key);

	/**
	 * @return key对应的文本，没有时为null
	 */
	Object get(String key);

	/**
	 * @return key对应的文本用args格式化（{@link java.text.MessageFormat}）后的结果，没有时为null
	 */
	String getMessage(String key, Object... args);

	void put(String key, String value);

	/**
	 * @return 本语言的语言环境，可能为null
	 */
	Locale getLocale();
}
