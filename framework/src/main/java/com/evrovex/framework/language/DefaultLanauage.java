/*
 * Keeps texts in its own concurrent copy of the given map, so later put calls leave the caller's
 * map untouched, and runs them through MessageFormat only when arguments are supplied.
 */
package com.evrovex.framework.language;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 以Map保存文本的 {@link Lanauage}。
 */
public class DefaultLanauage implements Lanauage {

	private final Map<String, String> texts;
	private final Locale locale;

	public DefaultLanauage(Map<String, String> texts, Locale locale) {
		// ConcurrentHashMap rejects null keys and values with NullPointerException, both here and
		// in put.
		this.texts = new ConcurrentHashMap<String, String>(texts);
		this.locale = locale;
	}

	@Override
	public boolean containsKey(String key) {
		return key != null && texts.containsKey(key);
	}

	@Override
	public Object get(String key) {
		return key == null ? null : texts.get(key);
	}

	@Override
	public String getMessage(String key, Object... args) {
		String text = key == null ? null : texts.get(key);
		// Without arguments the raw text is returned, with quotes and {0} left as written; with
		// arguments, Fee {0} and 12 give Fee 12.
		if (text == null || args == null || args.length == 0) {
			return text;
		}
		MessageFormat f = locale == null ? new MessageFormat(text) : new MessageFormat(text, locale);
		return f.format(args);
	}

	@Override
	public void put(String key, String value) {
		texts.put(key, value);
	}

	@Override
	public Locale getLocale() {
		return locale;
	}
}
