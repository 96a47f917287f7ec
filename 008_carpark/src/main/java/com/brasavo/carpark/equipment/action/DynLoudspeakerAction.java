/*
 * Extends the loudspeaker contract with text playback, optionally with a priority and a
 * PlayFinishCallback whose methods report finish, timeout, an overriding replay or an exception,
 * and supply the wait timeout in milliseconds.
 */
package com.brasavo.carpark.equipment.action;

import com.brasavo.framework.OperationFuture;

public interface DynLoudspeakerAction extends LoudspeakerAction {

	public OperationFuture<Integer> play(String text);

	public OperationFuture<Integer> play(String text, Integer priority, PlayFinishCallback callback);

	public boolean isSurpportFinishCallback();

	public static interface PlayFinishCallback {

		public void onPlayFinish();

		public long getWaitFinishTimeoutMills();

		public void onTimeout();

		public void onOverridePlay(String overrideReplayText);

		public void onException(Throwable e);

	}

}
