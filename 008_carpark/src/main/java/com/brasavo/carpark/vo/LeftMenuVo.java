/*
 * Holds one left-menu entry (raw name and parent name, icon class and style, level, resource path,
 * sort order, child list) and serves display names in the current language. getName and
 * getParent_name translate the raw keys through Constants.getLanguageV and cache each result with
 * the language code it was made for. getOriginalName, getMenuName and getMenu_parent_name return
 * the raw keys untouched.
 */
package com.brasavo.carpark.vo;

import com.evrovex.framework.language.Lanauage;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.language.L;

import java.util.List;
import java.util.Locale;

public class LeftMenuVo implements Cloneable {
	private String name;
	private String name1;
	private String name_l;

	private String iconCssClass;
	private String iconCssStyle;
	private int menuLevel;
	private String parent_name;
	private String parent_name1;
	private String parent_name_l;
	// 对应的资源
	private String path;
	// 排序
	private int order;

	private List<LeftMenuVo> children;

	public LeftMenuVo() {

	}

	public LeftMenuVo(String name, String iconCssClass, String iconCssStyle, int menuLevel, String parent_name,
			String path, int order) {
		this.name = name;
		this.iconCssClass = iconCssClass;
		this.iconCssStyle = iconCssStyle;
		this.menuLevel = menuLevel;
		this.parent_name = parent_name;
		this.path = path;
		this.order = order;

	}

	/**
	 * Returns the current locale's language code, or "" when L.get(), its locale or the code is
	 * null, so the caches below still get a non-null key to compare.
	 */
	private String getCurrentLanguage() {
		Lanauage l = L.get();
		if (l != null) {
			Locale locale = l.getLocale();
			String tx = null;
			if (locale != null) {
				tx = locale.getLanguage();
			}
			if (tx != null) {
				return tx;
			}
		}
		return "";
	}

	public String getOriginalName() {
		return name;
	}

	public String getOriginalParentName() {
		return parent_name;
	}

	private String getName1() {
		String v = getCurrentLanguage();
		// The translation is rebuilt when none is cached, or when the language changed; for
		// example, a name cached under "en" and read under "de" is looked up once and stored
		// again. A null result from getLanguageV is looked up again on every call.
		if (name1 == null || name_l == null || (!v.equals(name_l))) {
			name1 = Constants.getLanguageV(name);
			name_l = v;
		}
		return name1;
	}

	public String getName() {
		return getName1();
	}

	public void setName(String name) {
		this.name = name;
		// Clearing the cache makes the next getName translate the new key even when the language
		// is unchanged.
		this.name1 = null;
	}

	public String getMenuName() {
		return name;
	}

	public String getIconCssClass() {
		return iconCssClass;
	}

	public void setIconCssClass(String iconCssClass) {
		this.iconCssClass = iconCssClass;
	}

	public String getIconCssStyle() {
		return iconCssStyle;
	}

	public void setIconCssStyle(String iconCssStyle) {
		this.iconCssStyle = iconCssStyle;
	}

	public int getMenuLevel() {
		return menuLevel;
	}

	public void setMenuLevel(int menuLevel) {
		this.menuLevel = menuLevel;
	}

	public String getMenu_parent_name() {
		return parent_name;
	}

	public String getParent_name() {
		return getParent_name1();
	}

	private String getParent_name1() {

		String v = getCurrentLanguage();
		// Same caching rule as getName1, with separate fields for the parent name.
		if (parent_name1 == null || parent_name_l == null || (!v.equals(parent_name_l))) {
			parent_name1 = Constants.getLanguageV(parent_name);
			parent_name_l = v;
		}
		return parent_name1;
	}

	public void setParent_name(String parent_name) {
		this.parent_name = parent_name;
		this.parent_name1 = null;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public List<LeftMenuVo> getChildren() {
		return children;
	}

	/**
	 * The list is stored as given.
	 */
	public void setChildrens(List<LeftMenuVo> children) {
		this.children = children;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	@Override
	public LeftMenuVo clone() {
		try {
			// The copy is shallow: it shares the children list and keeps the cached translations.
			return (LeftMenuVo) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

}
