/*
 * Exposes L.get as a Map view: one lazily created shared instance ignores its own entries and
 * resolves each non-null key through L.get(String).
 */
package com.brasavo.carpark.language;

import java.util.HashMap;

/**
 * 以 Map 形式按 key 获取当前语言的文本，get(key) 得到的是 key 对应的语言内容。
 */
public class LanguageMap extends HashMap<String, String> {
	private static final long serialVersionUID = 4244630565036309888L;

	private static LanguageMap map;

	public static LanguageMap getInstance() {
		if (map == null)
			map = new LanguageMap();
		return map;
	}

	@Override
	public String get(Object key) {
		if (key == null)
			return null;
		return L.get(key.toString());
	}
}
