package com.evrovex.framework.language;

import java.util.Locale;

/**
 * 一个应用（{@link #getName()}）在一种语言环境下的语言包。
 */
public interface LanauageFactory {

	/**
	 * @return 应用名，例如 "carpark"
	 */
	String getName();

	Locale getLocale();

	/**
	 * @return 本语言包的文本
	 */
	Lanauage getCarparkLanauage();
}
