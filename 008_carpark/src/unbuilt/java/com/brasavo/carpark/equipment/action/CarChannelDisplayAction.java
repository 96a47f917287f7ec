/*
 * Extends the parking-space display contract with a display count, per-channel text display,
 * traffic-light and QR-code capability checks and their actions, each command returning an integer
 * future.
 */
package com.brasavo.carpark.equipment.action;

import com.brasavo.framework.OperationFuture;

public interface CarChannelDisplayAction extends ParkingSpaceDisplayAction {

	public int getDisplayCount();

	public OperationFuture<Integer> display(int channel, int type, String num);

	public boolean isSupportTrafficLights();

	public OperationFuture<Integer> lightGreen(int channel);
	
	public boolean isSupportDisplayQrCode();
	
	public OperationFuture<Integer> diplayQrCode(String no, String qrCodeUrl);

	public OperationFuture<Integer> display(int channel, String[] textArr, String parkingSpaceNo);

}
