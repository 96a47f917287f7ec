/*
 * Declares a single action that displays a given ParkingSpace on the equipment.
 */
package com.brasavo.carpark.equipment.action;

import com.brasavo.carpark.ParkingSpace;
import com.brasavo.carpark.equipment.EquipmentAction;

public interface ParkingSpaceScreenAction extends EquipmentAction {

	public void displaySpace(ParkingSpace parkingSpace);

}
