/*
 * Declares one callback that passes a progress message string to a UI.
 */
package com.brasavo.carpark.gui.install;

public interface ProcessMessageUI {
  public void setprocessMessage(String processMessage);
}
