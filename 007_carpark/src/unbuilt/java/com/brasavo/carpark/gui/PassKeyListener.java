/*
 * Callbacks for a found scan code, Enter presses and raw key events.
 */
package com.brasavo.carpark.gui;

import java.awt.event.KeyEvent;

public interface PassKeyListener {
	void onScanCodeFound(String code);

	void onPressEnter();

	void onKeyEvent(KeyEvent e);
}
