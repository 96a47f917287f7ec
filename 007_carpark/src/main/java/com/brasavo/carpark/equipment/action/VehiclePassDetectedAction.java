/*
 * Declares whether equipment can report that a vehicle has passed.
 */
package com.brasavo.carpark.equipment.action;

public interface VehiclePassDetectedAction {
	public boolean isPassDetectedSupported();

}
