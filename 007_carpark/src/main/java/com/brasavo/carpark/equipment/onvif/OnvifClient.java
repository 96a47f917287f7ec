/*
 * Per-device client that exposes its device; its results reach the given listeners rather than
 * being returned.
 */
package com.brasavo.carpark.equipment.onvif;

public interface OnvifClient {

    OnvifDevice getOnvifDevice();

    void requestMediaProfiles(OnvifMediaProfileListener onvifMediaProfileListener);

    void requestMediaStreamProfiles(OnvifMediaProfile onvifMediaProfile, OnvifMediaStreamUriListener onvifMediaStreamProfileListener);
}
