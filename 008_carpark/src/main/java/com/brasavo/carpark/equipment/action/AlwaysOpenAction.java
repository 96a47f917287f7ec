/*
 * Declares accessors for an always-open flag, plus a separate box-value setter.
 */
package com.brasavo.carpark.equipment.action;

public interface AlwaysOpenAction {

	public void setAlwaysOpen(boolean alwaysOpen);

	void setAlwaysOpenBoxValue(boolean isAlwaysOpen);

	public boolean isAlwaysOpen();
}
