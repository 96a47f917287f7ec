package com.brasavo.carpark.gui;

import java.awt.event.KeyEvent;

/**
 * Callbacks for a scanned code, for the Enter key and for every key event.
 */
public interface PassKeyListener {

	public void onScanCodeFound(String number);
	
	public void onPressEnter();
	
	public void onKeyEvent(KeyEvent e);

}
