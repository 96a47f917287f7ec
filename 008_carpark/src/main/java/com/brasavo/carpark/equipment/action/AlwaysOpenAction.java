package com.brasavo.carpark.equipment.action;

public interface AlwaysOpenAction {

	public void setAlwaysOpen(boolean alwaysOpen);

	/**
	 * True while the barrier is held open.
	 */
	public boolean isAlwaysOpen();
}
