/*
 * Checks that a language text file is parsed into keys and message patterns, and that
 * LanauageFactoryManager picks a factory by locale, first by exact match and then by language, and
 * by the JVM default locale for the current one.
 */
package com.evrovex.framework.language;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LanauageTest {

	/**
	 * A factory that only reports a name and a locale.
	 */
	private static LanauageFactory factory(String name, Locale locale) {
		return new LanauageFactory() {
			public String getName() { return name; }
			public Locale getLocale() { return locale; }
			public Lanauage getCarparkLanauage() { return null; }
		};
	}

	@Test
	void fileFormatAndMessageArguments() throws Exception {
		// The file has a BOM, a comment, a blank line, a line with no "=", an empty value, a value
		// that itself contains "=", and a duplicate key. The asserts show that the later duplicate
		// wins, that the empty entry is dropped and that only the first "=" splits a line.
		String file = "\uFEFF# comment\nbuttonClose = Close\n\nbad line\nempty=\ntip=Found {0} of {1} = ok\nbuttonClose=Close it\n";
		Map<String, String> texts = new HashMap<String, String>();
		AbstractLanauageFactory.read(new ByteArrayInputStream(file.getBytes(StandardCharsets.UTF_8)), texts);
		Lanauage lan = new DefaultLanauage(texts, Locale.ENGLISH);
		assertEquals("Close it", lan.get("buttonClose"));
		assertFalse(lan.containsKey("empty"));
		// {0} and {1} take the arguments in order, giving "Found 3 of 5 = ok".
		assertEquals("Found 3 of 5 = ok", lan.getMessage("tip", 3, 5));
	}

	@Test
	void localeFallsBackToLanguageAndEnglishServesWhenCurrentIsMissing() {
		LanauageFactoryManager m = new LanauageFactoryManager("carpark");
		LanauageFactory en = factory("carpark", Locale.ENGLISH);
		LanauageFactory es = factory("carpark", new Locale("es", ""));
		m.addLanauageFactory(en);
		m.addLanauageFactory(es);
		// en_US falls back to the plain English factory and es_MX to "es"; ja_JP has no match, so
		// the result is null.
		assertSame(en, m.getLanauageFactory(Locale.US));
		assertSame(es, m.getLanauageFactory(new Locale("es", "MX")));
		assertNull(m.getLanauageFactory(Locale.JAPAN));

		// The default locale is JVM-wide, so it is restored in finally.
		Locale saved = Locale.getDefault();
		try {
			Locale.setDefault(Locale.JAPAN);
			// what L does: no current pack, so the English one is used
			assertNull(m.getCurrentLanauageFactory());
			assertSame(en, m.getLanauageFactory(Locale.ENGLISH));
			Locale.setDefault(new Locale("es", "ES"));
			// The current factory follows the default locale: es_ES falls back to "es".
			assertSame(es, m.getCurrentLanauageFactory());
		} finally {
			Locale.setDefault(saved);
		}
	}
}
