/*
 * Declares loudspeaker volume setting as an integer future, plus accessors returning the
 * carpark-code and dynamic-text loudspeaker variants.
 */
package com.brasavo.carpark.equipment.action;

import com.brasavo.carpark.equipment.EquipmentAction;
import com.brasavo.carpark.vo.Volume;
import com.brasavo.framework.OperationFuture;

public interface LoudspeakerAction extends EquipmentAction {

	public CarparkLoudspeakerAction getCarparkLoudspeakerAction();

	public DynLoudspeakerAction getDynLoudspeakerAction();

	public OperationFuture<Integer> setVolume(final Volume vol);

}
