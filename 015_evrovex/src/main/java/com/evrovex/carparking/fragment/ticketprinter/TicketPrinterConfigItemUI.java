/*
 * Menu item implementing MainMoreItemUI: a click opens TicketPrinterConfigDialog using the root
 * window's size, and closing the root window closes the dialog if it is shown.
 */
package com.evrovex.carparking.fragment.ticketprinter;

import com.brasavo.carpark.gui.login.MainMoreItemUI;
import com.brasavo.carpark.language.L;

import java.awt.Component;
import java.awt.Dimension;

public class TicketPrinterConfigItemUI implements MainMoreItemUI {

	public String getItemName() {
		return L.get("menuReceiptSettings");
	}
	public String getItemKey() {
		return "TicketPrinterConfigDialog";
	}
	
	public void onClick(Object rootWindow) {
		// Roots that are not AWT Components are ignored, because the width and height passed to
		// the dialog come from the Component.
		if(!(rootWindow instanceof Component)) {
			return;
		}
		Component rw = (Component)rootWindow;
		int rwWidth = rw.getWidth();
		int rwHeight = rw.getHeight();
		TicketPrinterConfigDialog.showConfigDialog(rw, new Dimension(rwWidth, rwHeight), false, null);
	}
	
	public void onWindowClose(Object rootWindow) {
		TicketPrinterConfigDialog.closeIfShow();
	}

}
