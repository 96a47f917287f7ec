/*
 * Declares two boolean checks, each keyed by a detect-type string.
 */
package com.brasavo.carpark.equipment.action;

public interface InputIoDetectedAction {

	public boolean isConnGround(String detectType);

	public boolean isGroundPressure(String detectType);

}
