/*
 * Callback that GuiActivator.stop invokes when the system exits.
 */
package com.brasavo.carpark.gui;

public interface GuiListener{
	public void onSystemExit();
}
