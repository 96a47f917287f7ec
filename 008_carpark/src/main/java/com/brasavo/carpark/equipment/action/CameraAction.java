/*
 * Declares camera operations that take parameter maps and return integer operation futures for
 * play, stop and capture, plus queries on continuous playing and on the playing component ID.
 */
package com.brasavo.carpark.equipment.action;

import com.brasavo.carpark.equipment.EquipmentAction;
import com.brasavo.framework.OperationFuture;

import java.util.Map;

public interface CameraAction extends EquipmentAction {

	public OperationFuture<Integer> play(Map<String, Object> params);

	public OperationFuture<Integer> stopPlay(Map<String, Object> params);

	public OperationFuture<Integer> capture(Map<String, Object> params);

	public boolean isNeedAlwaysPlaying();

	public Long getPlayingComponentID();

}
