/*
 * Declares one output-IO action taking an IO index and a wait time, returning an integer future.
 */
package com.brasavo.carpark.equipment.action;

import com.brasavo.carpark.equipment.EquipmentAction;
import com.brasavo.framework.OperationFuture;

public interface IoControlGateAction extends EquipmentAction {

	public OperationFuture<Integer> doOutputIo(int ioIndex, long waitTime);

}
