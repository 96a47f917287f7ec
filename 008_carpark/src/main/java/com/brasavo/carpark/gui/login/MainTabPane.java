/*
 * Contract for one search tab: init once on first selection, select and deselect hooks on
 * switching, a dispose hook and Enter forwarding.
 */
package com.brasavo.carpark.gui.login;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Icon;

public interface MainTabPane {
	void init(Dimension contentSize, Dimension mainSize);
	void doDiselct();
	void doSelect();
	void onWidnowDispose();
	Component getTabComponent();
	Icon getTabIcon();
	String getTabName();
	void onPressEnter();
}
