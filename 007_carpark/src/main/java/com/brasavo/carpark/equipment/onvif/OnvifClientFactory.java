/*
 * Single-method contract for making an OnvifClient bound to one device.
 */
package com.brasavo.carpark.equipment.onvif;

public interface OnvifClientFactory {

    OnvifClient createOnvifClient(OnvifDevice onvifDevice);
}
