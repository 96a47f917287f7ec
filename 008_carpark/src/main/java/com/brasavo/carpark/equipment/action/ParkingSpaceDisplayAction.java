/*
 * Declares display of a map of counts keyed by space-type number, and a query for which type
 * numbers need displaying.
 */
package com.brasavo.carpark.equipment.action;

import com.brasavo.carpark.equipment.EquipmentAction;
import com.brasavo.framework.OperationFuture;

import java.util.Map;
import java.util.Set;

public interface ParkingSpaceDisplayAction extends EquipmentAction {

	public OperationFuture<Integer> displayParkingSpaces(Map<String, Integer> parkingSpaceCounts);

	public Set<String> getNeedDisplaySpaceTypeNos();

}
