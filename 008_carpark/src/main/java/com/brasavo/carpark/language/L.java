/*
 * Looks up localized text for the carpark application through the framework language service,
 * using the language factory manager registered under APP_NAME. Text lookups try a requested
 * locale first, then the current language, then English. The formatting overloads follow the same
 * chain but format through getMessage. The only state kept is the shared empty language that get()
 * returns when nothing can be resolved.
 */
package com.brasavo.carpark.language;

import com.evrovex.framework.language.DefaultLanauage;
import com.evrovex.framework.language.Lanauage;
import com.evrovex.framework.language.LanauageFactory;
import com.evrovex.framework.language.LanauageFactoryManager;
import com.evrovex.framework.language.LanauageService;
import com.brasavo.carpark.internel.ServiceUtil;

import java.util.HashMap;
import java.util.Locale;

/**
 * 语言工具。
 */
public class L {
	
	/**
	 * Shared fallback that get() returns whenever the service, manager, factory or language is
	 * missing, so callers of get() never receive null.
	 */
	private static final Lanauage EMPTY = new DefaultLanauage(new HashMap<String, String>(),null);

	/**
	 * 应用的名称。用来在 {@link com.evrovex.framework.language.LanauageService } 服务中
	 * 查找本应用的语言工厂管理器。
	 */
	public static final String APP_NAME = "carpark";

	/**
	 * 获取当前语言对象，找不到时返回空的语言对象。
	 */
	public static Lanauage get() {
		LanauageService service = ServiceUtil.getServiceContext()
				.getLanauageService();
		if (service == null)
			return EMPTY;
		LanauageFactoryManager manager = (LanauageFactoryManager) service.getLanauageFactoryManagers()
				.get(APP_NAME);
		if (manager == null)
			return EMPTY;
		LanauageFactory factory = manager.getCurrentLanauageFactory();
		// When no current factory is selected, the English factory is tried before giving up.
		if (factory == null)
			factory = manager.getLanauageFactory(Locale.ENGLISH);
		if (factory == null)
			return EMPTY;
		Lanauage lan = factory.getCarparkLanauage();
		if (lan == null)
			return EMPTY;
		return lan;
	}

	/**
	 * 获取当前的语言环境。
	 * 
	 * @return <code>Locale</code>，不会为空。
	 */
	public static Locale getLocale() {
		LanauageFactoryManager lanauageFactoryManager = (LanauageFactoryManager) ServiceUtil
				.getServiceContext().getLanauageService()
				.getLanauageFactoryManagers().get(APP_NAME);
		// A missing manager or a null current locale both fall back to the JVM default locale,
		// which keeps the documented non-null result.
		if (lanauageFactoryManager != null) {
			Locale locale = lanauageFactoryManager.getCurrentLocale();
			if (locale != null)
				return locale;
		}
		return Locale.getDefault();
	}

	/**
	 * 获取指定语言环境的语言对象。
	 * 
	 * @param locale
	 *            语言环境
	 * @return Lanauage 语言对象，找不到时返回null。
	 */
	public static Lanauage getLocale(Locale locale) {
		// Same chain as get(), but for the requested locale only: there is no English fallback,
		// and each missing step gives null instead of EMPTY, so the text methods can tell a
		// missing language apart.
		LanauageService service = ServiceUtil.getServiceContext()
				.getLanauageService();
		if (service == null)
			return null;
		LanauageFactoryManager manager = (LanauageFactoryManager) service.getLanauageFactoryManagers()
				.get(APP_NAME);
		if (manager == null)
			return null;
		LanauageFactory factory = manager.getLanauageFactory(locale);
		if (factory == null)
			return null;
		return factory.getCarparkLanauage();
	}

	/**
	 * 获取给定多语言文件key的显示文本。 首先尝试使用当前语言版本，如果当前版本没有定义则使用英语版本。
	 * 
	 * @param key
	 *            多语言定义中文本对应的ID。
	 * @return 当前语言中key对应的文本。
	 */
	public static String get(String key) {
		Lanauage lan = get();
		// A key missing from the current language (including when get() returned EMPTY) switches
		// the lookup to English; if English can't be resolved, the current language is still used.
		if (!lan.containsKey(key)) {
			Lanauage lanauage = getLocale(Locale.ENGLISH);
			if (lanauage != null) {
				lan = lanauage;
			}
		}
		return (String) lan.get(key);
	}

	/**
	 * 获取给定多语言文件key的显示文本。 首先尝试使用指定语言版本，如果没有定义则使用当前语言或英语版本。
	 * 
	 * @param locale
	 *            语言环境
	 * @param key
	 *            多语言定义中文本对应的ID。
	 * @return key对应的文本。
	 */
	public static String get(Locale locale, String key) {
		// The requested locale wins only if its language exists and contains the key; otherwise
		// get(key) decides with its current-then-English chain.
		Lanauage lan = getLocale(locale);
		if (lan != null) {
			if (lan.containsKey(key)) {
				return (String) lan.get(key);
			}
		}
		// lan为null或者指定语言环境对应的语言包没有此key,那么用get方法获取默认语言中的key对应的文本。
		return get(key);
	}

	/**
	 * 根据key的值 获取 当前语言环境。
	 * 
	 * @param key
	 *            值
	 * @return 当前key对应的语言环境Locale
	 */
	public static Locale getLocale(String key) {
		if (key == null || key.length() == 0)
			return null;
		Lanauage lan = get();
		// 若当前语言包中没有此key对应的语言文本，那么应该使用英文语言
		// 因为在get(key)的时候，当前语言不包含key返回的就是英文语言包中的文本。
		if (!lan.containsKey(key)) {
			// English is reported even when the English language also lacks the key, which matches
			// the language get(key) switches to.
			return Locale.ENGLISH;
		} else {
			return lan.getLocale();
		}
	}

	/**
	 * 获取给定文件ID的显示文本。 
	 * 首先尝试使用当前语言版本，
	 * 如果当前版本没有定义则使用英语版本。
	 * 
	 * @param key
	 *            多语言定义中文本对应的ID。
	 * @param args
	 *            用来格式化字符串的占位符中的参数。获取到显示文本时
	 *            会使用给定的参数对文本中的占位符进行格式化，并返回该字符串。
	 * @return 返回格式化之后的显示文本。
	 */
	public static String get(String key, Object... args) {
		// A call with only a key resolves to the non-varargs get(String), not to this overload.
		Lanauage lan = get();
		if (!lan.containsKey(key)) {
			Lanauage lanauage = getLocale(Locale.ENGLISH);
			if (lanauage != null) {
				lan = lanauage;
			}
		}
		return lan.getMessage(key, args);
	}

	/**
	 * 获取给定文件ID的显示文本。 首先尝试使用指定语言版本，如果没有定义则使用当前语言或英语版本。
	 * 
	 * @param locale
	 *            语言环境
	 * @param key
	 *            多语言定义中文本对应的ID。
	 * @param args
	 *            用来格式化字符串的占位符中的参数。获取到显示文本时
	 *            会使用给定的参数对文本中的占位符进行格式化，并返回该字符串。
	 * @return 返回格式化之后的显示文本。
	 */
	public static String get(Locale locale, String key, Object... args) {
		// A null locale skips the locale-specific lookup.
		if (locale != null) {
			Lanauage lan = getLocale(locale);
			if (lan != null) {
				if (lan.containsKey(key)) {
					return lan.getMessage(key, args);
				}
			}
		}
		// locale为空或者lan为null或者当前语言环境对应的语言包没有此key,那么用get方法获取默认语言中的key对应的文本。
		return get(key, args);
	}
}
