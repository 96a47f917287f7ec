/*
 * Callback that receives a JDialog when it is disposed.
 */
package com.brasavo.carpark.gui;

import javax.swing.JDialog;

public interface DialogDisponseListener{

	public void onDispose(JDialog dialog);
}
