/*
 * Declares setting the pole state together with a code and a message.
 */
package com.brasavo.carpark.equipment.action;

import com.brasavo.carpark.equipment.EquipmentState;

public interface RoadBarrierStateAction {

	public void setPoleSate(EquipmentState poleSate, Integer code, String msg);

}
