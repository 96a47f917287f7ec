package com.brasavo.carpark.gui;

/**
 * Callbacks for a scanned code and for the Enter key.
 */
public interface PassKeyListener {

	public void onScanCodeFound(String number);
	
	public void onPressEnter();

}
