/*
 * Declares raise, down and stop pole commands returning integer futures, capability checks for
 * stop and down, and a deprecated pole-state setter without the code and message.
 */
package com.brasavo.carpark.equipment.action;

import com.brasavo.carpark.equipment.EquipmentAction;
import com.brasavo.carpark.equipment.EquipmentState;
import com.brasavo.framework.OperationFuture;

public interface RoadBarrierAction extends EquipmentAction {

	public OperationFuture<Integer> doRaisePoleAction();

	public OperationFuture<Integer> doDownPoleAction();

	public OperationFuture<Integer> doStopPoleAction();

	public boolean isSupportStopPole();

	public boolean isSupportDownPole();

	@Deprecated
	public void setPoleSate(EquipmentState poleSate);

}
