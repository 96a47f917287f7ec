package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentDriver;

/**
 * The equipment action of a ZS plate camera that ZSCameraDeriver starts. The camera work is
 * ZSRGCameraAction's, which answers under the same action name (/ZSCameraAction).
 */
public class ZSCameraAction extends ZSRGCameraAction {

	public ZSCameraAction(Equipment equipment, EquipmentDriver driver) {
		super(equipment, driver);
	}
}
