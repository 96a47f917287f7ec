/*
 * One request: its XML body, its type, its target URL for a device, and its listener.
 */
package com.brasavo.carpark.equipment.onvif;

public interface OnvifRequest {
    String getXml();

    OnvifType getType();

    String getUrlForRequest(OnvifDevice onvifDevice);

    OnvifResponseListener getOnvifResponseListener();
}
