/*
 * Defines a named, keyed item that reacts to clicks and window close.
 */
package com.brasavo.carpark.gui.login;

public interface MainMoreItemUI {
	public String getItemName();
	public String getItemKey();
	public void onClick(Object context);
	public void onWindowClose(Object context);
}
