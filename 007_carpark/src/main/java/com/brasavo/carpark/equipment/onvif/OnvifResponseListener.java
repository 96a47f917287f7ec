/*
 * Outcome callbacks for a request: the raw reply XML, or an error code and message.
 */
package com.brasavo.carpark.equipment.onvif;

public interface OnvifResponseListener {

    void onSuccessReceived(OnvifDevice onvifDevice, OnvifRequest onvifRequest, String responseXML);

    void onError(OnvifDevice onvifDevice, OnvifRequest onvifRequest, int errorCode, String errorMessage);
}
