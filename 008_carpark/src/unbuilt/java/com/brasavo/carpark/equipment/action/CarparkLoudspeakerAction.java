/*
 * Adds byte-code playback plus converters that turn a plate number, or money or time text, into
 * byte codes.
 */
package com.brasavo.carpark.equipment.action;

import com.brasavo.framework.OperationFuture;

public interface CarparkLoudspeakerAction extends LoudspeakerAction {

	public OperationFuture<Integer> play(byte... codes);

	public byte[] getPlateCodes(String plateNo);

	public byte[] getMoneyOrDayTimeCode(String msgText);

}
