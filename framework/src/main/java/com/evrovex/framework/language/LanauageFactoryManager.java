/*
 * Keeps one factory per locale for a single application and resolves a requested locale by falling
 * back from the exact locale, to the bare language, to any locale of that language.
 */
package com.evrovex.framework.language;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 一个应用的各语言包。当前语言为JVM的默认语言环境。
 */
public class LanauageFactoryManager {

	private final String name;
	private final Map<Locale, LanauageFactory> factories = new ConcurrentHashMap<Locale, LanauageFactory>();

	public LanauageFactoryManager(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addLanauageFactory(LanauageFactory factory) {
		factories.put(factory.getLocale(), factory);
	}

	public void removeLanauageFactory(LanauageFactory factory) {
		// The two-argument remove drops the entry only while this factory is still mapped, so
		// removing a factory that a newer one with the same locale replaced leaves the newer one
		// in place.
		factories.remove(factory.getLocale(), factory);
	}

	/**
	 * 先找语言和国家都相同的包，再找只有语言相同的包（无国家的优先）。
	 * 
	 * @return 语言包，没有时为null
	 */
	public LanauageFactory getLanauageFactory(Locale locale) {
		if (locale == null) {
			return null;
		}
		LanauageFactory f = factories.get(locale);
		if (f != null) {
			return f;
		}
		f = factories.get(new Locale(locale.getLanguage()));
		if (f != null) {
			return f;
		}
		// Example: for zh_TW it tries zh_TW, then zh, then any other zh locale such as zh_CN,
		// taken in the map's iteration order.
		for (Map.Entry<Locale, LanauageFactory> e : factories.entrySet()) {
			if (e.getKey().getLanguage().equals(locale.getLanguage())) {
				return e.getValue();
			}
		}
		return null;
	}

	/**
	 * @return 当前语言环境的语言包，没有时为null
	 */
	public LanauageFactory getCurrentLanauageFactory() {
		return getLanauageFactory(Locale.getDefault());
	}

	/**
	 * @return 当前语言包的语言环境，没有当前语言包时为null
	 */
	public Locale getCurrentLocale() {
		LanauageFactory f = getCurrentLanauageFactory();
		return f == null ? null : f.getLocale();
	}
}
